/*
 * Receives each LiveData change of DeviceManager once bound. Every method has an empty default, so
 * an implementer overrides only what it needs.
 */
package com.taldavo.maxpal_new.ble

interface LivedataDelegate {
    fun onUpdateMode(mode: Int) {}
    fun onUpdateStrength(strength: Int) {}
    fun onUpdatePower(power: Int) {}
    fun onUpdateConnected(isConnected: Boolean) {}
    fun onUpdateInterval(second: Int) {}
    fun onUpdateMinutesCount(minutes: Int) {}
    fun onUpdateTimesCount(times: Int) {}
    fun onUpdateTouch(isTouch: Boolean) {}
}
