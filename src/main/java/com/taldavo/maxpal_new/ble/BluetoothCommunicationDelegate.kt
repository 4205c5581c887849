package com.taldavo.maxpal_new.ble

import android.bluetooth.BluetoothGatt

/**
 * BLEManager's GATT callback calls these when a connection opens or closes; the gatt may be null.
 */
public interface BluetoothCommunicationDelegate {
    fun onConnect(peripheral : BluetoothGatt?)
    fun onDisconnect(peripheral: BluetoothGatt?)
}
