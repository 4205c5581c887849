/*
 * Checks that a mode is written only in a started session and that its button lights only once the
 * device reports that mode. It also checks that a recreated main screen restores the mode and
 * icons, and that a mode changed on the device resets the strength.
 */
package com.taldavo.maxpal_new

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModeTest {
    @Test
    fun modeIsWrittenOnceStartedAndLightsWhenReported() {
        val (main, device) = App.connected()
        val screen = main.get()

        // power 0: the session is not started, so a mode tap writes nothing
        device.power = 0
        App.report(device)
        val before = device.frames.size
        App.tap(screen, R.id.mode_1_btn, device)
        assertEquals(before, device.frames.size)
        // The button keeps its plain image.
        assertEquals(R.drawable.mode_1_btn, App.image(screen, R.id.mode_1_btn))

        device.power = 80
        App.report(device)
        App.click(screen, R.id.mode_3_btn)
        // The frame goes out at once, but the button stays unlit until the device reports mode 3.
        assertArrayEquals(App.modeFrame(3), device.frames.last())
        assertEquals(R.drawable.mode_3_btn, App.image(screen, R.id.mode_3_btn))
        // Delivers the write's completion, which the device posted, before the report.
        App.idle()
        App.report(device)
        assertEquals(R.drawable.mode_3_h_btn, App.image(screen, R.id.mode_3_btn))

        App.tap(screen, R.id.mode_5_btn, device)
        assertArrayEquals(App.modeFrame(5), device.frames.last())
        // Lighting follows the reported mode, so mode 3 goes dark.
        assertEquals(R.drawable.mode_3_btn, App.image(screen, R.id.mode_3_btn))
        assertEquals(R.drawable.mode_5_h_btn, App.image(screen, R.id.mode_5_btn))

        // the screen made anew during the session brings back the mode and the connected icons
        main.recreate()
        App.idle()
        assertEquals(R.drawable.mode_5_h_btn, App.image(main.get(), R.id.mode_5_btn))
        assertEquals(R.drawable.bt_on_btn, App.image(main.get(), R.id.bt_switch_btn))

        // a mode set on the device itself resets the strength, in the frame of that mode
        App.tap(main.get(), R.id.strength_arrow_r_btn, device)
        device.mode = 2
        App.report(device)
        assertArrayEquals(App.strengthFrame(2, 0), device.frames.last())
    }
}
