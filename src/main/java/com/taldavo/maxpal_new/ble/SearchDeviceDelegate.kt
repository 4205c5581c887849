/*
 * Declares a single callback, searchDevice, which is handed a BleScanResult.
 */
package com.taldavo.maxpal_new.ble

interface SearchDeviceDelegate {
    fun searchDevice(peripheral: BleScanResult)
}
