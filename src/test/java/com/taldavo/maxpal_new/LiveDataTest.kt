/*
 * Checks that each notification updates the battery and touch images.
 */
package com.taldavo.maxpal_new

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    @Test
    fun notificationsUpdateBatteryAndTouch() {
        val (main, device) = App.connected()
        assertEquals(R.drawable.touch_on_img, App.image(main.get(), R.id.touch_img))

        device.power = 60
        device.touch = 120
        App.report(device)
        assertEquals(R.drawable.battery_60_img, App.image(main.get(), R.id.battery_img))
        assertEquals(R.drawable.touch_off_img, App.image(main.get(), R.id.touch_img))

        // Byte 51 gives 17 percent, which falls in the 1 to 20 band. Touch 98 counts as touching,
        // and 120 does not.
        device.power = 51
        device.touch = 98
        App.report(device)
        assertEquals(R.drawable.battery_20_img, App.image(main.get(), R.id.battery_img))
        assertEquals(R.drawable.touch_on_img, App.image(main.get(), R.id.touch_img))
    }
}
