/*
 * Main control screen for a Bluetooth massage device, showing its connection, battery, touch,
 * mode, strength, timer and counters. onCreate asks for runtime permissions, sets up BLEManager
 * with a delegate that starts or stops DeviceManager on connect and disconnect, and restores saved
 * state from storage. onResume binds this activity to DeviceManager as its LivedataDelegate, so
 * device updates come back through the onUpdate callbacks, and each of them redraws one view on
 * the main thread. Button clicks send commands through DeviceManager, and __iPrevMode records
 * which mode button was last chosen so its image can be switched between the two drawables.
 */
package com.taldavo.maxpal_new

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.taldavo.maxpal_new.ble.BLEManager
import com.taldavo.maxpal_new.ble.BluetoothCommunicationDelegate
import com.taldavo.maxpal_new.ble.DeviceManager
import com.taldavo.maxpal_new.ble.LivedataDelegate

class MainActivity : AppCompatActivity(), LivedataDelegate {
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to tell the location answer from the storage answer.
     */
    private val REQUEST_COARSE_LOCATION = 1
    private val REQUEST_STORAGE = 2
    /**
     * Mode last chosen on this screen, 1 to 6, or 0 for none; setModeButton only changes the
     * button for this value, so it must still hold the old mode when that button is reset.
     */
    var __iPrevMode : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        checkPermission()

        // setup runs before the delegate is assigned, so the connect and disconnect callbacks
        // below go to an already prepared BLEManager.
        BLEManager.sharedIntance.setup(baseContext)
        BLEManager.sharedIntance.deviceDelegate = object: BluetoothCommunicationDelegate {
            override fun onConnect(peripheral: BluetoothGatt?) {
                DeviceManager.sharedIntance.start()
            }

            override fun onDisconnect(peripheral: BluetoothGatt?) {
                DeviceManager.sharedIntance.stop()

                // The button is reset while __iPrevMode still names it; clearing the mode first
                // would make setModeButton match no branch and leave the old button unchanged.
                runOnUiThread {
                    setModeButton(true)
                    __iPrevMode = 0
                }
            }
        }

        // Restores saved device state; when it shows a session already started, the stored mode
        // and battery are put back on screen without waiting for a new connection.
        DeviceManager.sharedIntance.loadStorage()
        if(DeviceManager.sharedIntance.isStart){
            __iPrevMode = DeviceManager.sharedIntance.currentmode
            reconnect()
        }
    }

    /*
    * (@Override public void onRequestPermissionsResult() : 取得欲詢問權限的結果)
    * @param requestCode : 權限請求號碼
    * @param permissions : 傳入所有宣告過的權限名稱陣列
    * @param grantResults : 宣告陣列權限對應之選項結果，以下是請求存儲權限的結果處理
    */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the location answer is handled: once location is granted, the storage request
        // follows, so a first launch asks for the two permissions one after the other.
        if(requestCode == REQUEST_COARSE_LOCATION){
            //判斷如果有允許該權限並且和之前請求權限一樣的話
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //確認是否有該權限
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !== PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()

        // Registers this activity for live device updates each time it returns to the foreground,
        // including after the scan, minute and time screens close.
        DeviceManager.sharedIntance.bind(this)
    }

    private fun reconnect() {
        findViewById<ImageView>(R.id.bt_switch_btn).setImageResource(R.drawable.bt_on_btn)

        // A power of 0 or less leaves the battery image as it is, since getBatteryLevel would map
        // it to the empty image.
        val bat_power = DeviceManager.sharedIntance.currentpower
        if(bat_power > 0)
            findViewById<ImageView>(R.id.battery_img).setImageResource(getBatteryLevel(bat_power))
    }

    private fun checkPermission(){
        // Below API 23 no runtime request is made. Storage is only asked for here when location is
        // already granted; otherwise it is asked for from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //確認是否有該權限
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) !== PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_COARSE_LOCATION)
            }else{
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !== PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
                }
            }
        }
    }

    /**
     * normal true shows the plain drawable and false the alternate one for the button of
     * __iPrevMode; any value outside 1 to 6, such as 0, changes nothing.
     */
    fun setModeButton(normal: Boolean){
        when(this.__iPrevMode){
            1 -> findViewById<ImageView>(R.id.mode_1_btn).setImageResource(if(normal) R.drawable.mode_1_btn else R.drawable.mode_1_h_btn)
            2 -> findViewById<ImageView>(R.id.mode_2_btn).setImageResource(if(normal) R.drawable.mode_2_btn else R.drawable.mode_2_h_btn)
            3 -> findViewById<ImageView>(R.id.mode_3_btn).setImageResource(if(normal) R.drawable.mode_3_btn else R.drawable.mode_3_h_btn)
            4 -> findViewById<ImageView>(R.id.mode_4_btn).setImageResource(if(normal) R.drawable.mode_4_btn else R.drawable.mode_4_h_btn)
            5 -> findViewById<ImageView>(R.id.mode_5_btn).setImageResource(if(normal) R.drawable.mode_5_btn else R.drawable.mode_5_h_btn)
            6 -> findViewById<ImageView>(R.id.mode_6_btn).setImageResource(if(normal) R.drawable.mode_6_btn else R.drawable.mode_6_h_btn)
        }
    }

    //region Click event
    fun bt_switch_btn_click(view: View?){
        // The same button disconnects when a device is connected and otherwise opens the scan
        // screen to pick one.
        if(DeviceManager.sharedIntance.isConnected)
            BLEManager.sharedIntance.disconnect()
        else{
            val connectIntent = Intent(this, BTScanActivity::class.java)
            startActivity(connectIntent)
        }
    }

    fun manual_btn_click(view: View?){
        val manualIntent = Intent(this, ManualActivity::class.java)
        startActivity(manualIntent)
    }

    fun mode_1_btn_click(view: View?){
        // A click only acts after a session has started and when it picks a different mode. The
        // old button is drawn plain before __iPrevMode moves, and the new button is only drawn
        // with the other image when onUpdateMode arrives. The other mode buttons work the same
        // way.
        if(DeviceManager.sharedIntance.isStart && __iPrevMode != 1){
            setModeButton(true)

            DeviceManager.sharedIntance.sendMode(1)

            __iPrevMode = 1
        }
    }

    fun mode_2_btn_click(view: View?){
        if(DeviceManager.sharedIntance.isStart && __iPrevMode != 2){
            setModeButton(true)

            DeviceManager.sharedIntance.sendMode(2)

            __iPrevMode = 2
        }
    }

    fun mode_3_btn_click(view: View?){
        if(DeviceManager.sharedIntance.isStart && __iPrevMode != 3){
            setModeButton(true)

            DeviceManager.sharedIntance.sendMode(3)


            __iPrevMode = 3
        }
    }

    fun mode_4_btn_click(view: View?){
        if(DeviceManager.sharedIntance.isStart && __iPrevMode != 4){
            setModeButton(true)

            DeviceManager.sharedIntance.sendMode(4)

            __iPrevMode = 4
        }
    }

    fun mode_5_btn_click(view: View?){
        if(DeviceManager.sharedIntance.isStart && __iPrevMode != 5){
            setModeButton(true)

            DeviceManager.sharedIntance.sendMode(5)

            __iPrevMode = 5
        }
    }

    fun mode_6_btn_click(view: View?){
        if(DeviceManager.sharedIntance.isStart && __iPrevMode != 6){
            setModeButton(true)

            DeviceManager.sharedIntance.sendMode(6)

            __iPrevMode = 6
        }
    }

    fun minutescount_btn_click(view: View?){
        val minuteIntent = Intent(this, MinuteActivity::class.java)
        startActivity(minuteIntent)
    }

    fun timescount_btn_click(view: View?){
        val timeIntent = Intent(this, TimeActivity::class.java)
        startActivity(timeIntent)
    }

    fun strength_arrow_l_btn_click(view: View?){
        val mode = DeviceManager.sharedIntance.currentmode
        val alive = DeviceManager.sharedIntance.isTouch

        // Strength changes only while a mode is set and isTouch is true, moving one step from
        // setupstrength and never below 0; for example 1 gives 0 and 0 stays 0. The label is zero
        // padded, so 5 shows as "05".
        if(mode > 0 && alive){
            var nowStrength = DeviceManager.sharedIntance.setupstrength - 1
            if(nowStrength <= 0) nowStrength = 0

            DeviceManager.sharedIntance.sendStrength(nowStrength)

            findViewById<TextView>(R.id.strength_txt_lbl).text = String.format("%02d", nowStrength)

            //Ringtone
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // A notification sound confirms each accepted change, and it plays only when the
            // change was sent.
            val r = RingtoneManager.getRingtone(applicationContext, notification)
            r.play()
        }
    }

    fun strength_arrow_r_btn_click(view: View?){
        val mode = DeviceManager.sharedIntance.currentmode
        val alive = DeviceManager.sharedIntance.isTouch

        if(mode > 0 && alive){
            var nowStrength = DeviceManager.sharedIntance.setupstrength + 1
            // The upper limit is 30, so 29 becomes 30 and 30 stays 30.
            if(nowStrength >= 30) nowStrength = 30

            DeviceManager.sharedIntance.sendStrength(nowStrength)

            findViewById<TextView>(R.id.strength_txt_lbl).text = String.format("%02d", nowStrength)

            //Ringtone
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(applicationContext, notification)
            r.play()
        }
    }

    fun time_arrow_l_btn_click(view: View?){
        if(DeviceManager.sharedIntance.isStart){
            // The interval is in seconds and moves by one minute. The label shows whatever
            // interval holds after the call, not a value worked out here; for example 125 shows as
            // "02:05".
            DeviceManager.sharedIntance.adjustInterval(-60)
            val adjust = DeviceManager.sharedIntance.interval
            findViewById<TextView>(R.id.time_txt_lbl).text = String.format("%02d:%02d", adjust/60, adjust%60)

            //Ringtone
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(applicationContext, notification)
            r.play()
        }
    }

    fun time_arrow_r_btn_click(view: View?){
        if(DeviceManager.sharedIntance.isStart){
            DeviceManager.sharedIntance.adjustInterval(60)
            val adjust = DeviceManager.sharedIntance.interval
            findViewById<TextView>(R.id.time_txt_lbl).text = String.format("%02d:%02d", adjust/60, adjust%60)

            //Ringtone
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(applicationContext, notification)
            r.play()
        }
    }
    //endregion

    //region Delegate
    override fun onUpdateConnected(connected: Boolean) {
        runOnUiThread {
            // Connecting redraws the Bluetooth button and battery through reconnect; disconnecting
            // only switches the button image, leaving the other readings as they were.
            if(connected){
                reconnect()
            }else {
                findViewById<ImageView>(R.id.bt_switch_btn).setImageResource(R.drawable.bt_off_btn)
            }
        }
    }

    override fun onUpdateInterval(interval: Int) {
        runOnUiThread {
            findViewById<TextView>(R.id.time_txt_lbl).text = String.format("%02d:%02d", interval/60, interval%60)
        }
    }

    override fun onUpdateMinutesCount(minutesCount: Int) {
        runOnUiThread {
            // Counters are padded to five digits, so 42 shows as "00042".
            findViewById<TextView>(R.id.minutescount_txt_lbl).text = String.format("%05d", minutesCount)
        }
    }

    override fun onUpdateMode(mode: Int) {
        runOnUiThread {
            // The mode argument is not read: the button highlighted is the one in __iPrevMode,
            // which the mode clicks set before the device reports back.
            setModeButton(false)
        }
    }

    override fun onUpdatePower(power: Int) {
        runOnUiThread {
            findViewById<ImageView>(R.id.battery_img).setImageResource(getBatteryLevel(power))
        }
    }

    override fun onUpdateStrength(strength: Int) {
        runOnUiThread {
            findViewById<TextView>(R.id.strength_txt_lbl).text = String.format("%02d", strength)
        }
    }

    override fun onUpdateTimesCount(timesCount: Int) {
        runOnUiThread {
            findViewById<TextView>(R.id.timescount_txt_lbl).text = String.format("%05d", timesCount)
        }
    }

    override fun onUpdateTouch(touch: Boolean) {
        runOnUiThread {
            findViewById<ImageView>(R.id.touch_img).setImageResource( if(touch) R.drawable.touch_on_img else R.drawable.touch_off_img )
        }
    }
    //endregion

    //region TOOLS
    private fun getBatteryLevel(battery: Int) : Int {
        // Maps a battery percentage to an image in steps: 0 gives the empty image, 1 to 20 the 20
        // image, 55 the 60 image and 65 the 70 image. Values below 0 or above 100 match no range
        // and keep the empty image.
        var bat_img = R.drawable.battery_0_img

        if(0 != battery){
            if(1 <= battery && 20 >= battery){
                bat_img = R.drawable.battery_20_img
            }else if(21 <= battery && 40 >= battery){
                bat_img = R.drawable.battery_40_img
            }else if(41 <= battery && 60 >= battery){
                bat_img = R.drawable.battery_60_img
            }else if(61 <= battery && 70 >= battery){
                bat_img = R.drawable.battery_70_img
            }else if(71 <= battery && 100 >= battery) {
                bat_img = R.drawable.battery_100_img
            }
        }

        return bat_img
    }
    //endregion
}
