// Stand-in for the Bluetooth LE massage device (a device, not rebuilt here), on Robolectric's
// Bluetooth shadows: it advertises a name, offers service fff0 with fff1 (write) and fff4 (notify),
// keeps the mode and strength that the app writes, and notifies frames built from that state and
// from the power and touch bytes that its caller sets.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class MassageDevice(address: String, name: String) {
    val device: BluetoothDevice = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(address)
    private val service = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val write = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    val notify = BluetoothGattCharacteristic(uuid("fff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    /** State the app wrote: mode from byte 1 of any frame, strength (x 3) from byte 2 of a strength frame. */
    var mode: Byte = 0
    var strength: Byte = 0
    /** Set by the caller: the battery byte, and the touch byte (at most 98 means touching). */
    var power: Int = 0
    var touch: Int = 0

    init {
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected -> attach(connected) }
    }

    /** One advertisement, as the radio hears it, to every scan the adapter runs. */
    fun advertise(rssi: Int) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.toList().forEach { it.onLeScan(device, rssi, ByteArray(0)) }
    }

    /** Sends one notification on fff4: [header, mode, strength x 3, 0, power, touch]. */
    fun sendState() {
        val frame = byteArrayOf(190.toByte(), mode, strength, 0, power.toByte(), touch.toByte())
        notify.value = frame
        // as the stack does; the callback's own default hands it on to the older form
        app!!.onCharacteristicChanged(gatt!!, notify, frame)
    }

    /** Every frame the app wrote to fff1, oldest first. */
    val frames: MutableList<ByteArray> = java.util.concurrent.CopyOnWriteArrayList()

    private fun attach(connected: BluetoothGatt) {
        gatt = connected
        val shadow = shadowOf(connected)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val callback = shadow.gattCallback
        app = callback
        // The shadow reports a write from inside writeCharacteristic; a phone's stack reports it
        // later, so the completion is handed to the app after its call returns.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) =
                callback.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) = callback.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) =
                callback.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                val frame = shadow.latestWrittenBytes
                frames.add(frame)
                mode = frame[1]
                if (frame.size > 5 && frame[5] == 152.toByte()) strength = frame[2]
                Handler(Looper.getMainLooper()).post { callback.onCharacteristicWrite(gatt, characteristic, status) }
            }
        })
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
