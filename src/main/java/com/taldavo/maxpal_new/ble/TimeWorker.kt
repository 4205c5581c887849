package com.taldavo.maxpal_new.ble

import androidx.work.Worker
import java.util.Timer
import kotlin.concurrent.schedule

class TimeWorker : Worker() {
    override fun doWork(): Result {
        val timer = Timer()
        // The timer keeps ticking every 1000 ms after doWork returns.
        timer.schedule(0, 1000) {
            DeviceManager.sharedIntance.onTimer()
        }

        return Result.SUCCESS
    }
}
