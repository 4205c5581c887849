/*
 * Checks the path from scan to connection. A picked row is highlighted, v connects only that
 * device and only once however often it is tapped, notifications are enabled, and the scan screen
 * waits for a power report before closing. It also checks that a recreated scan screen cannot
 * start a second connection and that the main screen then shows the connected state.
 */
package com.taldavo.maxpal_new

import android.bluetooth.BluetoothGattDescriptor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MassageDevice

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Test
    fun pickedRowConnectsOnceAndScreenClosesOncePowerIsReported() {
        val main = App.launch()
        val scan = App.open(main, R.id.bt_switch_btn, BTScanActivity::class.java)
        val device = MassageDevice("00:00:00:00:00:01", "MAXPAL-A")
        val other = MassageDevice("00:00:00:00:00:02", "MAXPAL-B")
        device.advertise(-40)
        other.advertise(-70)
        App.idle()

        // Rows run from the weakest signal up, so row 0 is other at -70 and row 1 is device at
        // -40.
        val list = App.rows(scan.get())
        shadowOf(list).performItemClick(1)
        assertEquals(Color.GRAY, (list.getChildAt(1).background as ColorDrawable).color)
        assertEquals(Color.WHITE, (list.getChildAt(0).background as ColorDrawable).color)

        App.click(scan.get(), R.id.v_btn)
        // A second v while connecting must not open another connection: device gets one gatt and
        // other gets none.
        App.click(scan.get(), R.id.v_btn)
        App.idle()
        // While connecting, the progress indicator shows and x is disabled.
        assertEquals(View.VISIBLE, scan.get().findViewById<View>(R.id.loading_progress).visibility)
        assertFalse(scan.get().findViewById<View>(R.id.x_btn).isEnabled)
        assertEquals(1, shadowOf(device.device).bluetoothGatts.size)
        assertTrue(shadowOf(other.device).bluetoothGatts.isEmpty())
        // The app enabled notifications on fff4 by writing its configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.notify.descriptors[0].value)

        // the first notification forces strength 0 through fff1; no power yet, so the screen stays
        device.mode = 2
        device.strength = 9
        App.report(device)
        // The frame written is strengthFrame(0, 0): byte 1 is 0 although the device reported mode
        // 2.
        assertArrayEquals(byteArrayOf(190.toByte(), 0, 0, 3, 0, 152.toByte(), 0, 3, 22), device.frames.last())
        // The device took strength 0 from byte 2 of that frame.
        assertEquals(0, device.strength.toInt())
        assertFalse(scan.get().isFinishing)

        // turned while it waits for power, the screen is made anew with no clearing task; a row and v connect nothing more
        scan.recreate()
        App.idle()
        shadowOf(App.rows(scan.get())).performItemClick(1)
        App.click(scan.get(), R.id.v_btn)
        assertTrue(shadowOf(other.device).bluetoothGatts.isEmpty())

        device.power = 80
        App.report(device)
        // The first report that carries a power byte closes the scan screen.
        assertTrue(scan.get().isFinishing)
        App.back(scan, main)
        // The main screen now shows the connected icon, the 5-minute session and, for byte 80, the
        // top battery band.
        assertEquals(R.drawable.bt_on_btn, App.image(main.get(), R.id.bt_switch_btn))
        // 300 s, less a tick of the session's timer that may have come since
        assertTrue(App.text(main.get(), R.id.time_txt_lbl) in setOf("05:00", "04:59"))
        assertEquals(R.drawable.battery_100_img, App.image(main.get(), R.id.battery_img))
    }
}
