/*
 * Shows the times-count screen: x returns unchanged, and v clears the count through the shared
 * DeviceManager and then returns.
 */
package com.taldavo.maxpal_new

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.taldavo.maxpal_new.ble.DeviceManager

class TimeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time)
    }

    /**
     * Back without changes; the View parameter fits an android:onClick handler signature.
     */
    fun x_btn_click(view: View?) {
        onBackPressed();
    }

    /**
     * Clears the stored times before returning.
     */
    fun v_btn_click(view: View?) {
        // Cleared before leaving, so the main screen already reads 00000 and the saved "times" is
        // 0 when it resumes, as TimeResetTest expects.
        DeviceManager.sharedIntance.clearTimes();
        onBackPressed();
    }
}
