/*
 * Starts a java.util.Timer that calls DeviceManager.onTimer every second and reports success at
 * once; the timer thread keeps running after doWork returns.
 */
package com.taldavo.maxpal_new.ble

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Timer
import kotlin.concurrent.schedule

class TimeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val timer = Timer()
        // onTimer runs on the timer thread rather than the main thread, so its changes reach
        // observers through postValue.
        timer.schedule(0, 1000) {
            DeviceManager.sharedIntance.onTimer()
        }

        return Result.success()
    }
}
