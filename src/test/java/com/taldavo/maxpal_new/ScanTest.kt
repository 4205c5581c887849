package com.taldavo.maxpal_new

import android.bluetooth.BluetoothAdapter
import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MassageDevice

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @Test
    fun listsFiveNamedDevicesOncePerAddressInRssiOrderThenClearsAndStops() {
        val main = App.launch()
        val scan = App.open(main, R.id.bt_switch_btn, BTScanActivity::class.java)
        val near = MassageDevice("00:00:00:00:00:01", "MAXPAL-A")
        near.advertise(-40)
        MassageDevice("00:00:00:00:00:09", "OTHER").advertise(-30)
        near.advertise(-41)
        listOf(-70, -55, -80, -65, -90).forEachIndexed { i, rssi -> MassageDevice("00:00:00:00:00:1$i", "MAXPAL-$i").advertise(rssi) }
        App.idle()

        val list = App.rows(scan.get())
        assertEquals(5, list.adapter.count)
        val expected = listOf("00:00:00:00:00:12", "00:00:00:00:00:10", "00:00:00:00:00:13", "00:00:00:00:00:11", "00:00:00:00:00:01")
        val colors = listOf("#dc000c", "#f38200", "#008129", "#005dab", "#431274")
        for (k in 0..4) {
            val row = list.getChildAt(k)
            assertEquals(expected[k], row.findViewById<TextView>(android.R.id.text2).text.toString())
            assertEquals(Color.parseColor(colors[k]), row.findViewById<TextView>(android.R.id.text1).currentTextColor)
        }
        assertEquals("MAXPAL-A", list.getChildAt(4).findViewById<TextView>(android.R.id.text1).text.toString())

        // the list is cleared 5 s after the screen opens, then every 10 s
        Thread.sleep(5500)
        App.idle()
        assertEquals(0, list.adapter.count)

        App.click(scan.get(), R.id.x_btn)
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isEmpty())
        assertTrue(scan.get().isFinishing)
    }
}
