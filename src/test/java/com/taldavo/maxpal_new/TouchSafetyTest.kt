/*
 * Checks that strength drops to 0 when the device reports no touch three times in a row, and that
 * it can rise again once touch returns.
 */
package com.taldavo.maxpal_new

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchSafetyTest {
    @Test
    fun threeNonTouchReportsInARowSendStrengthZero() {
        val (main, device) = App.connected()
        val screen = main.get()
        App.tap(screen, R.id.mode_2_btn, device)
        App.tap(screen, R.id.strength_arrow_r_btn, device)
        App.tap(screen, R.id.strength_arrow_r_btn, device)

        // A value above 98 means not touching.
        device.touch = 120
        App.report(device)
        App.report(device)
        // Two non-touch reports leave strength at 2.
        assertArrayEquals(App.strengthFrame(2, 2), device.frames.last())
        assertEquals("02", App.text(screen, R.id.strength_txt_lbl))

        App.report(device)
        // The third report sends strength 0.
        assertArrayEquals(App.strengthFrame(2, 0), device.frames.last())
        App.report(device)
        // The label shows 00 only after the device reports it.
        assertEquals("00", App.text(screen, R.id.strength_txt_lbl))

        device.touch = 50
        App.report(device)
        // Touch is back, and one step up from 0 writes strength 1.
        App.tap(screen, R.id.strength_arrow_r_btn, device)
        assertArrayEquals(App.strengthFrame(2, 1), device.frames.last())
    }
}
