/*
 * Checks the scan screen's list. Only MAXPAL-named devices appear, with one row per address and at
 * most five rows, ordered by signal and coloured by position. A tapped row is highlighted by its
 * position even when the list is scrolled, and a timer clears the list and the selection. x stops
 * the scan and closes the screen; when it is closed by back, its clearing timer no longer runs.
 */
package com.taldavo.maxpal_new

import android.bluetooth.BluetoothAdapter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.taldavo.maxpal_new.ble.BLEManager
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
        // Named OTHER, so it is not listed, even at the strongest signal.
        MassageDevice("00:00:00:00:00:09", "OTHER").advertise(-30)
        // The same address again still gives one row.
        near.advertise(-41)
        val rssis = listOf(-70, -55, -80, -65, -90)
        val others = rssis.mapIndexed { i, rssi -> MassageDevice("00:00:00:00:00:1$i", "MAXPAL-$i").also { it.advertise(rssi) } }
        App.idle()

        val list = App.rows(scan.get())
        // Six MAXPAL addresses were heard but five are listed; …14, the last to advertise, is the
        // one left out.
        assertEquals(5, list.adapter.count)
        // Ordered from the weakest signal up: -80, -70, -65, -55, then MAXPAL-A at about -40.
        val expected = listOf("00:00:00:00:00:12", "00:00:00:00:00:10", "00:00:00:00:00:13", "00:00:00:00:00:11", "00:00:00:00:00:01")
        val colors = listOf("#dc000c", "#f38200", "#008129", "#005dab", "#431274")
        for (k in 0..4) {
            val row = list.getChildAt(k)
            assertEquals(expected[k], row.findViewById<TextView>(android.R.id.text2).text.toString())
            // Each position has its own name colour.
            assertEquals(Color.parseColor(colors[k]), row.findViewById<TextView>(android.R.id.text1).currentTextColor)
        }
        assertEquals("MAXPAL-A", list.getChildAt(4).findViewById<TextView>(android.R.id.text1).text.toString())

        // on a screen with room for fewer rows, scrolled down, the tapped row alone turns gray
        App.rows(scan.get(), 150)
        // Puts position 1 at the top, so child 1 is position 2, the row tapped next.
        list.setSelectionFromTop(1, 0)
        App.rows(scan.get(), 150)
        assertTrue(list.firstVisiblePosition == 1 && list.childCount < 5)
        list.performItemClick(list.getChildAt(1), 2, 2L)
        assertEquals(Color.GRAY, (list.getChildAt(1).background as ColorDrawable).color)
        assertEquals(Color.WHITE, (list.getChildAt(0).background as ColorDrawable).color)

        // the list is cleared 5 s after the screen opens, then every 10 s, and may be scrolled meanwhile
        Thread.sleep(5500)
        list.scrollListBy(-90)
        App.idle()
        assertEquals(0, list.adapter.count)

        // the selection went with it: the devices come back in another order, and v connects none
        near.advertise(-40)
        // Only three devices come back, so the positions shift.
        listOf(0, 2).forEach { others[it].advertise(rssis[it]) }
        App.idle()
        App.click(scan.get(), R.id.v_btn)
        assertTrue((others + near).all { shadowOf(it.device).bluetoothGatts.isEmpty() })

        App.click(scan.get(), R.id.x_btn)
        // x stopped the scan, so no scan callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.isEmpty())
        assertTrue(scan.get().isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScanBackTest {
    @Test
    fun closedByBackTheScreenNoLongerClearsTheList() {
        val main = App.launch()
        val scan = App.open(main, R.id.bt_switch_btn, BTScanActivity::class.java)
        MassageDevice("00:00:00:00:00:01", "MAXPAL-A").advertise(-40)
        App.idle()
        // Closes with back instead of x.
        scan.get().onBackPressed()
        App.back(scan, main)
        Thread.sleep(5500)
        App.idle()
        // Still one device after the 5 s mark, so the clearing timer stopped with the screen.
        assertEquals(1, BLEManager.sharedIntance.getPeripherals().size)
    }
}
