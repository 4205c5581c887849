/*
 * Runs a session to its end in real time. It covers strength writes repeated until the device
 * reports them, the time arrows and their limits, the timer's countdown, and, at zero, the
 * disconnect and the minute and session counts.
 */
package com.taldavo.maxpal_new

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTimeTest {
    @Test
    fun arrowsSetTheTimeAndTheTimerCountsMinutesAndEndsTheSession() {
        val (main, device) = App.connected()
        val screen = main.get()
        App.tap(screen, R.id.mode_1_btn, device)

        // strength asked for but not yet reported is sent again on the timer's ticks
        App.click(screen, R.id.strength_arrow_r_btn)
        App.idle()
        val sent = device.frames.size
        // Two ticks pass without a report, so the timer has sent the strength frame again.
        App.waitForTicks(screen, 2)
        assertTrue(device.frames.size > sent)
        assertArrayEquals(App.strengthFrame(1, 1), device.frames.last())
        // The device reports strength 1, so the frame is no longer sent again.
        App.report(device)

        // right after a tick, so that the next comes after the taps; a step past 0..2700 is refused
        App.waitForTicks(screen, 1)
        // Remaining time in seconds; for example, "04:57" gives 297.
        val start = App.text(screen, R.id.time_txt_lbl).split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // 41 taps of +60 s: 40 fit under 2700 (297 becomes 2697, or 44:57), and the 41st is
        // refused.
        repeat(41) { App.click(screen, R.id.time_arrow_r_btn); App.idle() }
        assertEquals(String.format("%02d:%02d", (start + 2400) / 60, start % 60), App.text(screen, R.id.time_txt_lbl))
        // 45 taps of -60 s: 44 bring 2697 down to 57, or 00:57, and the 45th would pass 0 and is
        // refused.
        repeat(45) { App.click(screen, R.id.time_arrow_l_btn); App.idle() }
        assertEquals(String.format("00:%02d", start - 240), App.text(screen, R.id.time_txt_lbl))
        App.waitForTicks(screen, 1)
        // One tick takes off one second.
        assertEquals(String.format("00:%02d", start - 241), App.text(screen, R.id.time_txt_lbl))

        // The last seconds run out in real time, and the switch turning off marks the end.
        App.idleUntil(70_000) { App.image(screen, R.id.bt_switch_btn) == R.drawable.bt_off_btn }
        assertEquals(R.drawable.bt_off_btn, App.image(screen, R.id.bt_switch_btn))
        // Both counts go from 0 to 1, on screen and in saved preferences.
        assertEquals("00001", App.text(screen, R.id.minutescount_txt_lbl))
        assertEquals("00001", App.text(screen, R.id.timescount_txt_lbl))
        val saved = screen.getSharedPreferences("maxpal", Context.MODE_PRIVATE)
        assertEquals(1, saved.getInt("minutes", 0))
        assertEquals(1, saved.getInt("times", 0))
    }
}
