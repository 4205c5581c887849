package com.taldavo.maxpal_new.ble

import android.bluetooth.BluetoothDevice

/**
 * Pairs a scanned device with its rssi; both getters return the constructor values, so assigning
 * either property changes nothing.
 */
class BleScanResult (private val __cDevice:BluetoothDevice?, private val __iRssi:Int){
    var device: BluetoothDevice? = null
        get() = __cDevice
    var rssi: Int = 0
        get()  = __iRssi
}
