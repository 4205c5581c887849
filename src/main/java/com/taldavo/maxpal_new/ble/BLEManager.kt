/*
 * Singleton that scans for BLE peripherals whose name starts with BEAN_NAME, connects to one, and
 * talks to it through the service whose UUID begins with service_uuid. setup must run first,
 * because it initialises the lateinit adapter that scanning reads. Once connected, service
 * discovery turns on notifications for the fff4 characteristic and keeps fff1 as the target of
 * write(). Each notification is decoded into touch state and power and passed to DeviceManager,
 * whose isConnected and configState this class updates as the link and writes change.
 */
package com.taldavo.maxpal_new.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

class BLEManager private constructor(){
    private val BEAN_NAME = "MAXPAL"
    /**
     * Matched as a prefix of UUID.toString(), which is lowercase hex, so this must stay lowercase.
     */
    private val service_uuid = "0000fff0"

    private lateinit var manager: BluetoothManager
    private lateinit var adapter: BluetoothAdapter
    var searchDevice: SearchDeviceDelegate ? = null
    var deviceDelegate : BluetoothCommunicationDelegate ? = null
    private var config_characteristic: BluetoothGattCharacteristic? = null
    private var connectedPeripheral : BluetoothGatt? = null
    /**
     * Scan results, capped at five and re-sorted on each addition; connect(context, index) indexes
     * into this list.
     */
    private var peripheralArr : MutableList<BleScanResult> = ArrayList()
    private var bInit = false
    /**
     * Counts consecutive notifications without touch and is reset by the first one with touch.
     */
    private var nonTouchCounter : Int = 0;

    companion object {
        val sharedIntance : BLEManager by lazy (LazyThreadSafetyMode.SYNCHRONIZED){ BLEManager() }
    }

    fun setup(context : Context){
        // Repeated calls return here, so DeviceManager.init and the adapter lookup happen only
        // once.
        if(bInit) return

        bInit = true
        DeviceManager.sharedIntance.init(context)
        manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = manager.adapter
    }

    fun getPeripherals() : List<BleScanResult>{
        return peripheralArr
    }

    /**
     * Needs onServicesDiscovered to have stored config_characteristic; the write's completion
     * arrives in onCharacteristicWrite.
     */
    fun write(data : ByteArray){
        config_characteristic?.value = data
        connectedPeripheral?.writeCharacteristic(config_characteristic)
    }

    fun searchingBT(){
        if(adapter == null || !adapter.isEnabled){
            return
        }

        // Each scan starts from an empty list, so the indices from an earlier scan no longer
        // apply.
        removePeripherals()

        adapter.startLeScan(bleScanCallback)
    }

    fun stopSearchBT(){
        // The delegate is cleared before stopping, so later scan callbacks report to no one.
        searchDevice = null
        if(adapter != null && adapter.isEnabled){
            adapter.stopLeScan(bleScanCallback)
        }
    }

    private val bleScanCallback = object: BluetoothAdapter.LeScanCallback{
        override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
            val deviceAddress: String = device!!.address.toString()
            val deviceName = device.name

            if(deviceName != null && deviceName.startsWith(BEAN_NAME)){
                if(peripheralArr.size >= 5){
                    return
                }

                var bFound = false
                // The same device is reported many times while scanning, so it is added only if
                // its address is new.
                for(p in peripheralArr){
                    val dev = p.device
                    if(dev!!.address == deviceAddress){
                        bFound = true
                        break
                    }
                }
                if(bFound) {
                    return
                }

                val res = BleScanResult(device, rssi)
                peripheralArr.add(res)

                if(peripheralArr.size > 1) {
                    // Sorting is ascending by rssi, so with -50 and -80 the weaker -80 comes
                    // first; an addition can shift the index of entries already reported.
                    peripheralArr.sortBy { it.rssi }
                }
                if (searchDevice != null) {
                    // The delegate gets only the new entry, not the whole sorted list.
                    searchDevice!!.searchDevice(res)
                }
            }
        }

    }

    fun connect(context: Context, deviceIndex : Int){
        // An index outside the current list is ignored.
        if(deviceIndex < peripheralArr.size) {
            val peripheral = peripheralArr[deviceIndex].device
            peripheral!!.connectGatt(context,false,bleGattCallback).connect()
        }
    }

    fun connect(context: Context, peripheral: BluetoothDevice){
        peripheral.connectGatt(context,false,bleGattCallback).connect()
    }

    fun disconnect(){
        if(connectedPeripheral != null) {
            connectedPeripheral!!.disconnect()
        }
    }

    fun disconnect(gatt : BluetoothGatt){
        gatt.disconnect()
    }

    fun removePeripherals(){
        peripheralArr.clear()
    }

    private val bleGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The gatt is kept for write() and disconnect() before discovery starts.
                connectedPeripheral = gatt
                gatt?.discoverServices()
                DeviceManager.sharedIntance.isConnected = true
                deviceDelegate?.onConnect(gatt)
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases the gatt; DeviceManager is then marked disconnected, set to OFF
                // and reset.
                gatt?.close()
                DeviceManager.sharedIntance.isConnected = false
                DeviceManager.sharedIntance.configState = ConfigurationState.OFF
                DeviceManager.sharedIntance.reset()

                deviceDelegate?.onDisconnect(gatt)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if(gatt == null) return
            for (service in gatt.services) {
                if(service.uuid.toString().startsWith(service_uuid)) {
                    for (characteristic in service.characteristics) {
                        if(characteristic.uuid.toString().startsWith("0000fff4")) {
                            // Notifications are enabled both locally and by writing
                            // ENABLE_NOTIFICATION_VALUE to every descriptor of fff4.
                            gatt.setCharacteristicNotification(characteristic, true)
                            for (descriptor in characteristic.descriptors) {
                                descriptor.value =
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                gatt.writeDescriptor(descriptor)
                            }
                        }

                        if(characteristic.uuid.toString().startsWith("0000fff1")) {
                            config_characteristic = characteristic

                            // INIT makes the next notification send an initial strength.
                            DeviceManager.sharedIntance.configState = ConfigurationState.INIT
                        }
                    }
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // Set on every write completion, whatever the status, which ends the INIT sends in
            // onCharacteristicChanged.
            DeviceManager.sharedIntance.configState = ConfigurationState.SENDCOMMAND
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            val data = characteristic?.value ?: return
            // Bytes 1, 2, 4 and 5 are read below, so shorter packets are dropped.
            if (data.size < 6) return

            // Bytes are signed: 80 counts as a touch, 112 does not, and a raw 0xC8 reads as -56,
            // so it also counts as a touch.
            val touchState = data[5] <= 98
            if(touchState){
                nonTouchCounter = 0
            }else{
                nonTouchCounter++;
            }

            if(DeviceManager.sharedIntance.configState === ConfigurationState.INIT) {
                // This repeats on each notification until a completed write moves the state to
                // SENDCOMMAND.
                DeviceManager.sharedIntance.sendStrength(0, true)
            }


            // A third non-touch notification in a row sends strength 0, and so does every later
            // one until a touch resets the counter.
            if(nonTouchCounter > 2) {
                DeviceManager.sharedIntance.sendStrength(0)
            }

            // toInt sign-extends, so raw bytes 0x80 to 0xFF become -128 to -1 before powerFormula.
            var actualData = data[4].toInt()
            actualData = powerFormula(actualData)

            // data[2] / 3 divides as integers, so 10 gives 3.
            DeviceManager.sharedIntance.updateData(
                data[1].toInt(),
                data[2] / 3,
                actualData,
                touchState
            )
        }
    }

    /**
     * Zero gives 0, and 74 to 100 inclusive gives 100; any other value has its low bit cleared and
     * becomes a*(v-45)*100, truncated toward zero. For example, 60 or 61 gives 51 (51.6), and 40
     * gives -17 (-17.2).
     */
    fun powerFormula(value : Int) : Int{
        val a : Double = 0.0344
        var power : Double = 0.0
        if(value == 0){
            power =  0.0
        }
        else if(74 > value || 100 < value ){
            power = a * ((value and 0xfe).toDouble() -45)
            power *= 100.0
        }
        else{
            power = 100.0
        }

        return power.toInt()
    }
}
