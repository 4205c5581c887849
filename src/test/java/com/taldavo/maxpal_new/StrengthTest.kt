/*
 * Checks the strength arrows: each step is written and shown, the step sound plays, and strength
 * stays within 0 to 30.
 */
package com.taldavo.maxpal_new

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class StrengthTest {
    @Test
    fun arrowsStepStrengthWithinZeroToThirty() {
        val (main, device) = App.connected()
        val screen = main.get()
        App.tap(screen, R.id.mode_2_btn, device)

        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each media player the app creates from here on.
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        App.tap(screen, R.id.strength_arrow_r_btn, device)
        // One arrow tap creates and starts exactly one player, for the step sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals("01", App.text(screen, R.id.strength_txt_lbl))
        assertArrayEquals(App.strengthFrame(2, 1), device.frames.last())

        // From 1, 30 taps: 29 reach 30 and the last is refused. Strength 30 is written as byte 90.
        repeat(30) { App.tap(screen, R.id.strength_arrow_r_btn, device) }
        assertEquals("30", App.text(screen, R.id.strength_txt_lbl))
        assertArrayEquals(App.strengthFrame(2, 30), device.frames.last())

        // From 30, 31 taps: 30 reach 0 and the last is refused.
        repeat(31) { App.tap(screen, R.id.strength_arrow_l_btn, device) }
        assertEquals("00", App.text(screen, R.id.strength_txt_lbl))
        assertArrayEquals(App.strengthFrame(2, 0), device.frames.last())
    }
}
