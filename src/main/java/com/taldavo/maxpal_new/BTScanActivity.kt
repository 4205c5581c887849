package com.taldavo.maxpal_new

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.get
import com.taldavo.maxpal_new.ble.BLEManager
import com.taldavo.maxpal_new.ble.BleScanResult
import com.taldavo.maxpal_new.ble.ConfigurationState
import com.taldavo.maxpal_new.ble.DeviceManager
import com.taldavo.maxpal_new.ble.LivedataDelegate
import com.taldavo.maxpal_new.ble.SearchDeviceDelegate
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class BTScanActivity: AppCompatActivity(), LivedataDelegate {

    var cAdapter: ArrayAdapter<BleScanResult>? = null
    private val __cColors = listOf(
        Color.parseColor("#dc000c"), Color.parseColor("#f38200"),  Color.parseColor("#008129"), Color.parseColor("#005dab"),
        Color.parseColor("#431274")
    )
    private var __iDeviceIndex = -1
    private var __cTimer: TimerTask? = null
    private var cLoading: AlertDialog? = null
    var __iRemoveFlag = false
    private var cProgressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_btscan)

        cAdapter = object: ArrayAdapter<BleScanResult>(
            this, android.R.layout.simple_list_item_2, android.R.id.text1,
            BLEManager.sharedIntance.getPeripherals()
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
                val row = super.getView(position, convertView, parent)
                val each = getItem(position)
                val item1 = row.findViewById<TextView>(android.R.id.text1)
                val item2 = row.findViewById<TextView>(android.R.id.text2)
                val macID = each?.device!!.address.toString()
                item1.text = each?.device!!.name
                // Colors repeat every five rows. For example, position 6 uses index 1.
                item1.setTextColor(__cColors[position % __cColors.size])
                item2.text = macID
                // Rows are reused as the list scrolls or refills, so each takes the selection's color.
                row.setBackgroundColor(if (position == __iDeviceIndex) Color.GRAY else Color.WHITE)
                return row
            }

            override fun getCount(): Int {
                // The size is read from the shared list on every call, so peripherals added after
                // the adapter was built are shown.
                return BLEManager.sharedIntance.getPeripherals().size
            }
        }

        findViewById<ListView>(R.id.bt_tableview).adapter = cAdapter
        findViewById<ListView>(R.id.bt_tableview).onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // connect uses this as an index into the peripherals list. The initial -1 means
                // nothing is selected yet.
                __iDeviceIndex = i
                val listView = findViewById<ListView>(R.id.bt_tableview)
                // Only the rows on screen are child views; child k shows the row at
                // firstVisiblePosition + k.
                val count = listView.childCount - 1

                for (k in 0..count) {
                    if (i == listView.firstVisiblePosition + k) {
                        view!!.setBackgroundColor(Color.GRAY)
                    } else {
                        findViewById<ListView>(R.id.bt_tableview)[k].setBackgroundColor(Color.WHITE)
                    }
                }
            }
        }

        // Scanning starts only when no device is connected.
        if (!DeviceManager.sharedIntance.isConnected) {
            BLEManager.sharedIntance.searchDevice = object: SearchDeviceDelegate {
                override fun searchDevice(peripheral: BleScanResult) {
                    cAdapter!!.notifyDataSetChanged()
                }
            }

            BLEManager.sharedIntance.searchingBT()

            val cTimer = Timer()
            // Every other tick, drop the found peripherals so stale devices disappear from the list
            __cTimer = cTimer.schedule(0, 5000) {
                // The flag starts false, so the tick at 0 ms only flips it. Removal then runs at 5
                // s, 15 s, 25 s and so on.
                if (__iRemoveFlag) {
                    // The timer runs on its own thread, so the list is cleared, the selection
                    // dropped with it, and the adapter notified on the UI thread, where the list
                    // is drawn and read.
                    runOnUiThread(Runnable {
                        BLEManager.sharedIntance.removePeripherals()
                        __iDeviceIndex = -1
                        cAdapter!!.notifyDataSetChanged()
                    })
                }

                __iRemoveFlag = !__iRemoveFlag
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Binding routes live-data callbacks such as onUpdatePower to this screen.
        DeviceManager.sharedIntance.bind(this)
    }

    fun x_btn_click(view: View?) {
        // The timer and scan are stopped before leaving so they make no further updates.
        __cTimer?.cancel()
        cLoading?.dismiss()
        BLEManager.sharedIntance.stopSearchBT()
        onBackPressed()
    }

    fun v_btn_click(view: View?) {
        if (__iDeviceIndex > -1) {
            // TimerTask.cancel returns true only the first time it stops the repeating task, so a
            // second tap does not connect again. Cancelling first also stops the list from being
            // cleared, which keeps the selected index valid for connect. With no task (the screen
            // was made while a device was connected), nothing is connected.
            if (__cTimer?.cancel() == true) {
                DeviceManager.sharedIntance.configState = ConfigurationState.INIT
                BLEManager.sharedIntance.stopSearchBT()
                BLEManager.sharedIntance.connect(baseContext, __iDeviceIndex);
                val cProgressBar = findViewById<ProgressBar>(R.id.loading_progress)
                cProgressBar.visibility = View.VISIBLE

                val cXBtn = findViewById<ImageView>(R.id.x_btn)
                cXBtn.isEnabled = false

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // However the screen closes, the clearing task stops with it.
        __cTimer?.cancel()
    }

    override fun onUpdatePower(power: Int) {
        runOnUiThread(Runnable {
            // A positive power reading closes this screen.
            if ( power > 0) {
                cLoading?.dismiss()
                onBackPressed()
            }
        })
    }

    override fun onUpdateConnected(connected: Boolean) {
        super<LivedataDelegate>.onUpdateConnected(connected)
    }

    override fun onUpdateMinutesCount(minutesCount: Int) {
        super<LivedataDelegate>.onUpdateMinutesCount(minutesCount)
    }

    override fun onUpdateTimesCount(timesCount: Int) {
        super<LivedataDelegate>.onUpdateTimesCount(timesCount)
    }

    override fun onUpdateInterval(interval: Int) {
        super<LivedataDelegate>.onUpdateInterval(interval)
    }

    override fun onUpdateMode(mode: Int) {
        super<LivedataDelegate>.onUpdateMode(mode)
    }

    override fun onUpdateTouch(touch: Boolean) {
        super<LivedataDelegate>.onUpdateTouch(touch)
    }

    override fun onUpdateStrength(strength: Int) {
        super<LivedataDelegate>.onUpdateStrength(strength)
    }
}
