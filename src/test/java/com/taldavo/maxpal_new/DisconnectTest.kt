/*
 * Checks that tapping the BT switch during a session ends it. The icons and the mode highlight
 * reset, the session is counted once on the label and in saved preferences, and the app then
 * behaves as disconnected.
 */
package com.taldavo.maxpal_new

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisconnectTest {
    @Test
    fun btSwitchDisconnectsCountsTheSessionAndResets() {
        val (main, device) = App.connected()
        val screen = main.get()
        // Mode 4 lights only after the device reports it, which tap() does.
        App.tap(screen, R.id.mode_4_btn, device)
        assertEquals(R.drawable.mode_4_h_btn, App.image(screen, R.id.mode_4_btn))

        // The same switch that opened the scan now disconnects.
        App.click(screen, R.id.bt_switch_btn)
        App.idle()
        assertEquals(R.drawable.bt_off_btn, App.image(screen, R.id.bt_switch_btn))
        assertEquals(R.drawable.mode_4_btn, App.image(screen, R.id.mode_4_btn))
        assertEquals("00001", App.text(screen, R.id.timescount_txt_lbl))
        assertEquals(1, screen.getSharedPreferences("maxpal", Context.MODE_PRIVATE).getInt("times", 0))

        // the session is over: a mode tap writes nothing, and the switch opens the scan again
        val written = device.frames.size
        App.click(screen, R.id.mode_1_btn)
        assertEquals(written, device.frames.size)
        App.click(screen, R.id.bt_switch_btn)
        assertEquals(BTScanActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
