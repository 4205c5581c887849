/*
 * Keeps the live state of one connected device as LiveData, turns user requests into BLE command
 * frames and counts down a session in seconds. updateData takes the mode, strength, power and
 * touch the device reports. sendMode, sendStrength and shutdown write frames through BLEManager,
 * and configState and isStart gate them. TimeWorker calls onTimer once a second; onTimer lowers
 * interval, stores used minutes and finished sessions in SharedPreferences and ends the session at
 * zero. init(context) must run before any storage method, and bind hands every change to one
 * LivedataDelegate.
 */
package com.taldavo.maxpal_new.ble

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlin.LazyThreadSafetyMode

class DeviceManager private constructor() {
    /**
     * These back the public properties below. The setters post, so they may run on any thread. The
     * getters use !!, which holds because init seeds every one of them.
     */
    private val bConnected: MutableLiveData<Boolean> = MutableLiveData()
    private val bTouch: MutableLiveData<Boolean> = MutableLiveData()
    private val iCurrentPower: MutableLiveData<Int> = MutableLiveData()
    private val iCurrentMode: MutableLiveData<Int> = MutableLiveData()
    private val iCurrentStrength: MutableLiveData<Int> = MutableLiveData()
    private val iInterval: MutableLiveData<Int> = MutableLiveData()
    private val iMinutesCount: MutableLiveData<Int> = MutableLiveData()
    private val iTimesCount: MutableLiveData<Int> = MutableLiveData()

    /**
     * This is null until init(context) runs, and clearTimes, clearMinutes, loadStorage, onTimer
     * and stop dereference it with !!.
     */
    private var __cStorage: SharedPreferences? = null
    /**
     * Counts ticks since the last minute was counted, from 0 to 59; start and stop reset it.
     */
    private var __iSecondsCount: Int = 0

    /**
     * updateData sets this from the reported power and stop clears it; onTimer and the
     * ungated-by-force sends do nothing while it is false.
     */
    var isStart: Boolean = false
    var isConnected: Boolean
        get() {
            // The getter reads .value, which shows a posted value only once the main thread has
            // applied it, so onTimer and stop keep each new value in a local instead of reading it
            // back.
            return bConnected.value!!
        }
        set(value) {
            bConnected.postValue(value)
        }

    var isTouch: Boolean
        get() {
            return bTouch.value!!
        }
        set(value) {
            bTouch.postValue(value)
        }

    var currentpower: Int
        get() {
            return iCurrentPower.value!!
        }
        set(value) {
            iCurrentPower.postValue(value)
        }

    var currentmode: Int
        get() {
            return iCurrentMode.value!!
        }
        set(value) {
            iCurrentMode.postValue(value)
        }

    var currentstrength: Int
        get() {
            return iCurrentStrength.value!!
        }
        set(value) {
            iCurrentStrength.postValue(value)
        }

    var interval: Int
        get() {
            return iInterval.value!!
        }
        set(value) {
            iInterval.postValue(value)
        }

    var minutesCount: Int
        get() {
            return iMinutesCount.value!!
        }
        set(value) {
            iMinutesCount.postValue(value)
        }

    var timesCount: Int
        get() {
            return iTimesCount.value!!
        }
        set(value) {
            iTimesCount.postValue(value)
        }

    /**
     * SENDCOMMAND lets one gated send through; each send moves it to WORKING, and shutdown moves
     * it to OFF.
     */
    var configState: ConfigurationState = ConfigurationState.OFF

    /**
     * These hold the values last requested of the device, which are compared with the reported
     * current values.
     */
    var setupmode: Int = 0
    var setupstrength: Int = 0

    /**
     * Holds the eight observers of bind in their fixed order, and the index casts in unbind rely
     * on that order.
     */
    private val cObserves: ArrayList<Any> = ArrayList(10)

    init {
        // setValue must run on the main thread, so the first access to sharedIntance has to happen
        // there.
        bTouch.value = false
        bConnected.value = false
        iInterval.value = 0
        iCurrentMode.value = 0
        iCurrentStrength.value = 0
        iCurrentPower.value = 0
        iTimesCount.value = 0
        iMinutesCount.value = 0
        setupmode = 0
        setupstrength = 0

        // Creating the instance enqueues one TimeWorker, which drives onTimer.
        val request = OneTimeWorkRequest.Builder(TimeWorker::class.java).build()
        WorkManager.getInstance().enqueue(request)
    }

    companion object {
        /**
         * Created once on first access, under a lock, so concurrent callers share one instance.
         */
        val sharedIntance: DeviceManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { DeviceManager() }
    }

    /**
     * Keeps interval within 0 to 2700 seconds by ignoring any step that would leave that range.
     * For example, 300 plus 60 gives 360, but 300 minus 600 gives -300, so interval stays 300.
     */
    fun adjustInterval(value: Int) {
        val time = interval + value
        interval = if (time < 0 || time > 45 * 60) interval else time
    }

    /**
     * Unbinding first keeps only one target bound. observeForever ignores lifecycles, so these
     * observers stay until unbind, and each one gets the current value at once.
     */
    fun bind(target: LivedataDelegate) {
        unbind()

        val cObserver1 = Observer<Int> { target.onUpdateMode(it) }
        iCurrentMode.observeForever(cObserver1)
        cObserves.add(cObserver1)

        val cObserver2 = Observer<Int> { target.onUpdateStrength(it) }
        iCurrentStrength.observeForever(cObserver2)
        cObserves.add(cObserver2)

        val cObserver3 = Observer<Int> { target.onUpdatePower(it) }
        iCurrentPower.observeForever(cObserver3)
        cObserves.add(cObserver3)

        val cObserver4 = Observer<Int> { target.onUpdateInterval(it) }
        iInterval.observeForever(cObserver4)
        cObserves.add(cObserver4)

        val cObserver5 = Observer<Int> { target.onUpdateMinutesCount(it) }
        iMinutesCount.observeForever(cObserver5)
        cObserves.add(cObserver5)

        val cObserver6 = Observer<Int> { target.onUpdateTimesCount(it) }
        iTimesCount.observeForever(cObserver6)
        cObserves.add(cObserver6)

        val cObserver7 = Observer<Boolean> { target.onUpdateConnected(it) }
        bConnected.observeForever(cObserver7)
        cObserves.add(cObserver7)

        val cObserver8 = Observer<Boolean> { target.onUpdateTouch(it) }
        bTouch.observeForever(cObserver8)
        cObserves.add(cObserver8)
    }

    fun clearTimes() {
        timesCount = 0
        // commit writes synchronously before it returns.
        __cStorage!!.edit().putInt("times", 0).commit()
    }

    fun clearMinutes() {
        minutesCount = 0
        __cStorage!!.edit().putInt("minutes", 0).commit()
    }

    fun init(context: Context) {
        __cStorage = context.getSharedPreferences("maxpal", Context.MODE_PRIVATE)
    }

    fun loadStorage() {
        // A missing key reads as 0.
        timesCount = __cStorage!!.getInt("times", 0)
        minutesCount = __cStorage!!.getInt("minutes", 0)
    }

    /**
     * Each call stands for one second. From start, 300 calls bring interval to 0, and every 60
     * calls add one minute and store it.
     */
    fun onTimer() {
        if (isStart) {
            val remaining = interval - 1
            interval = remaining
            __iSecondsCount++

            if (__iSecondsCount == 60) {
                __iSecondsCount = 0
                val minutes = minutesCount + 1
                minutesCount = minutes
                __cStorage!!.edit().putInt("minutes", minutes).commit()
            }

            // At zero (or below, when the arrows had set zero) the device is disconnected and the
            // session counted. Otherwise a reported strength below the requested one is sent again.
            if (remaining <= 0) {
                BLEManager.sharedIntance.disconnect()
                stop()
            } else {
                if (currentstrength < setupstrength) {
                    sendStrength(setupstrength)
                }
            }
        }
    }

    fun reset() {
        isTouch = false
        setupmode = 0
        currentmode = 0
        setupstrength = 0
        currentstrength = 0
        currentpower = 0
    }

    fun sendMode(mode: Int) {
        // Only a started device in the SENDCOMMAND state takes a new mode, and only when the mode
        // differs from the reported one. The frame carries the mode in its second byte.
        if (isStart && (configState == ConfigurationState.SENDCOMMAND)) {
            if (mode != currentmode) {
                setupmode = mode
                BLEManager.sharedIntance.write(
                    byteArrayOf(190.toByte(), mode.toByte(), 0, 3, 0, 118, 0, 2)
                )
                // Further gated sends are blocked until configState returns to SENDCOMMAND.
                configState = ConfigurationState.WORKING
            }
        }
    }

    fun sendStrength(strength: Int, force: Boolean = false, mode: Int = currentmode) {
        // force skips both the state gate and the unchanged-strength check. mode goes in the frame.
        if (force || (isStart && (configState == ConfigurationState.SENDCOMMAND))) {
            // The third byte is strength times 3, so strength 5 sends 15. onTimer and updateData
            // compare against setupstrength.
            if (force || (strength != currentstrength)) {
                setupstrength = strength
                BLEManager.sharedIntance.write(
                    byteArrayOf(
                        190.toByte(),
                        mode.toByte(),
                        (strength * 3).toByte(),
                        3,
                        0,
                        152.toByte(),
                        0,
                        3,
                        22
                    )
                )
                configState = ConfigurationState.WORKING
            }
        }
    }

    /**
     * Writes with no gate. When isModeOFF is true the frame carries mode 0; when false it carries
     * the reported current mode.
     */
    fun shutdown(isModeOFF: Boolean = true) {
        BLEManager.sharedIntance.write(
            byteArrayOf(
                190.toByte(),
                (if (isModeOFF) 0 else currentmode).toByte(),
                0,
                3,
                0,
                118,
                2,
                0
            )
        )
        // OFF blocks every send except a forced sendStrength.
        configState = ConfigurationState.OFF
    }

    /**
     * Sets a 300-second session and leaves isStart to updateData.
     */
    fun start() {
        interval = 300
        __iSecondsCount = 0
    }

    /**
     * Ends the session and adds one to the stored count of finished sessions, so a count of 4
     * becomes 5 both in LiveData and in storage.
     */
    fun stop() {
        interval = 0
        __iSecondsCount = 0
        isStart = false

        val times = timesCount + 1
        timesCount = times
        __cStorage!!.edit().putInt("times", times).commit()
    }

    fun unbind() {
        // An empty list means nothing is bound. The indices follow the order in which bind added
        // the observers.
        if (cObserves.size > 0) {
            iCurrentMode.removeObserver((cObserves[0] as Observer<Int>))
            iCurrentStrength.removeObserver((cObserves[1] as Observer<Int>))
            iCurrentPower.removeObserver((cObserves[2] as Observer<Int>))
            iInterval.removeObserver((cObserves[3] as Observer<Int>))
            iMinutesCount.removeObserver((cObserves[4] as Observer<Int>))
            iTimesCount.removeObserver((cObserves[5] as Observer<Int>))
            bConnected.removeObserver((cObserves[6] as Observer<Boolean>))
            bTouch.removeObserver((cObserves[7] as Observer<Boolean>))
            cObserves.clear()
        }
    }

    fun updateData(mode: Int, strength: Int, power: Int, isTouch: Boolean) {
        // A mode change asks for strength 0 in the new mode, which is sent only if sendStrength's
        // gates pass. currentmode is only posted here, so the mode is handed on.
        if (currentmode != mode) {
            currentmode = mode
            sendStrength(0, mode = mode)
        }
        // A reported strength is taken only when it matches the request. With setupstrength 4, a
        // report of 3 leaves currentstrength as it was, so onTimer may send 4 again.
        if (setupstrength == strength) currentstrength = strength
        // Power above 0 marks the device as started; power of 0 or below stops the gated sends.
        isStart = if (power > 0) true else false
        currentpower = power
        this.isTouch = isTouch
    }
}
