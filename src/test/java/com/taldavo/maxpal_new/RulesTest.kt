/*
 * Tests the rules of BLEManager, MainActivity and the shared DeviceManager directly, with no
 * device: the battery formula, the battery image bands, when mode and strength writes go out, and
 * how updateData takes in a report.
 */
package com.taldavo.maxpal_new

import com.taldavo.maxpal_new.ble.BLEManager
import com.taldavo.maxpal_new.ble.ConfigurationState
import com.taldavo.maxpal_new.ble.DeviceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun powerFormulaTurnsTheBatteryByteIntoPercent() {
        val ble = BLEManager.sharedIntance
        // Worked values: 73 gives 92 and 74 gives 100. The result is not clamped, so 101 gives 189
        // and 44 gives -3.
        mapOf(0 to 0, 51 to 17, 73 to 92, 74 to 100, 100 to 100, 101 to 189, 44 to -3).forEach { (byte, percent) ->
            assertEquals("byte $byte", percent, ble.powerFormula(byte))
        }
    }

    @Test
    fun batteryImageFollowsItsBands() {
        val main = App.launch().get()
        // Bands: 0, and anything outside 0 to 100, shows empty; 1–20, 21–40, 41–60, 61–70 and
        // 71–100 each have their own image.
        mapOf(
            0 to R.drawable.battery_0_img, 1 to R.drawable.battery_20_img, 20 to R.drawable.battery_20_img,
            21 to R.drawable.battery_40_img, 41 to R.drawable.battery_60_img, 60 to R.drawable.battery_60_img,
            61 to R.drawable.battery_70_img, 70 to R.drawable.battery_70_img, 71 to R.drawable.battery_100_img,
            100 to R.drawable.battery_100_img, 101 to R.drawable.battery_0_img, -3 to R.drawable.battery_0_img
        ).forEach { (power, image) ->
            main.onUpdatePower(power)
            App.idle()
            assertEquals("power $power", image, App.image(main, R.id.battery_img))
        }
    }

    /** A session far from its end, so that the timer's ticks leave it running. */
    private fun device(): DeviceManager {
        App.launch()
        return DeviceManager.sharedIntance.also { it.interval = 1000; App.idle() }
    }

    @Test
    fun modeAndStrengthGoOutOnlyWhenStartedAndNoWriteIsPending() {
        val dm = device()
        dm.setupmode = 0
        dm.setupstrength = 0
        dm.isStart = false
        // Not started: neither write goes out.
        dm.configState = ConfigurationState.SENDCOMMAND
        dm.sendMode(2)
        dm.sendStrength(4)
        assertEquals(0, dm.setupmode)
        assertEquals(0, dm.setupstrength)

        dm.isStart = true
        // Started, but a write is pending (WORKING): still nothing goes out.
        dm.configState = ConfigurationState.WORKING
        dm.sendMode(2)
        dm.sendStrength(4)
        assertEquals(0, dm.setupmode)
        assertEquals(0, dm.setupstrength)

        dm.configState = ConfigurationState.SENDCOMMAND
        // Sending the current mode again is skipped and leaves the state at SENDCOMMAND.
        dm.sendMode(dm.currentmode)
        assertEquals(ConfigurationState.SENDCOMMAND, dm.configState)
        // A new mode is sent: setupmode takes it and the state becomes WORKING, which then blocks
        // the strength write below.
        dm.sendMode(dm.currentmode + 2)
        assertEquals(dm.currentmode + 2, dm.setupmode)
        assertEquals(ConfigurationState.WORKING, dm.configState)
        dm.sendStrength(4)
        assertEquals(0, dm.setupstrength)

        dm.isStart = false
        // The true argument sends strength even when the session is not started.
        dm.sendStrength(4, true)
        assertEquals(4, dm.setupstrength)
    }

    @Test
    fun updateDataFollowsTheDeviceAndAsksStrengthZeroOnANewMode() {
        val dm = device()
        dm.currentstrength = 3
        dm.setupstrength = 3
        App.idle()
        dm.isStart = true
        dm.configState = ConfigurationState.SENDCOMMAND

        // A report with a new mode asks for strength 0 while currentstrength keeps 3; the power
        // value goes in unchanged.
        dm.updateData(3, 1, 40, true)
        App.idle()
        assertEquals(3, dm.currentmode)
        assertEquals(0, dm.setupstrength)
        assertEquals(3, dm.currentstrength)
        assertEquals(40, dm.currentpower)
        assertTrue(dm.isStart)
        assertTrue(dm.isTouch)

        // A report of zeros and false clears strength, start and touch.
        dm.updateData(3, 0, 0, false)
        App.idle()
        assertEquals(0, dm.currentstrength)
        assertFalse(dm.isStart)
        assertFalse(dm.isTouch)
    }
}
