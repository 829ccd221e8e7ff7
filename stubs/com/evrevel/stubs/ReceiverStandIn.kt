/*
 * Stand-in for the tire-pressure receiver, a Bluetooth LE device: not the device, only enough of
 * it for the app to run against under Robolectric. It advertises one receiver through
 * Robolectric's Bluetooth shadows, offers the UART service, and answers each 10-byte command frame
 * written to RX with the reply frames the app waits for on TX, from a small state that the set
 * commands change, so that reads give back what was set.
 */
package com.evrevel.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.UUID

class ReceiverStandIn(val name: String = "RX_BLE000117", val address: String = "00:11:22:33:44:55") {
    // What the receiver keeps: its truck ID, the tires on each axle (4 all, 2 the outer two, 0
    // none), each tire's sensor ID and reading, the alarm thresholds, its serial and RSSI level.
    var truckId = "TK01".toByteArray()
    val axles = intArrayOf(4, 4, 2, 0)
    val sensorIds = Array(17) { byteArrayOf(0x1A, 0x2B, it.toByte()) }
    val pressure = IntArray(17) { 850 }
    val temperature = IntArray(17) { 35 }
    var highTem = 90
    var highPre = 1200
    var lowPre = 702
    var rssiLevel = 0xC4
    var serial = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66)
    val version = byteArrayOf(1, 0, 2, 5)

    /** Every frame the app wrote, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()

    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "receiver").apply { isDaemon = true } }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private lateinit var tx: BluetoothGattCharacteristic
    private var learned = 0

    /** Turns the phone's Bluetooth on and starts advertising. */
    fun install(): ReceiverStandIn {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { link(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0))
        return this
    }

    private fun link(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback
        val service = BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(tx)
        shadow.setRssi(-58)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val frame = c.value.clone()
                app.onCharacteristicWrite(g, c, status)
                received.add(frame)
                answer(frame).forEachIndexed { i, reply -> radio.schedule({ send(reply) }, 30L + 5 * i, TimeUnit.MILLISECONDS) }
            }
        })
        this.gatt = gatt
        this.app = app
        radio.schedule({ shadow.notifyConnection(address) }, 20, TimeUnit.MILLISECONDS)
    }

    /** A tire's sensor reports: the receiver passes its reading on (B5). */
    fun report(tire: Int) = radio.execute { send(status(0xB5, 2, tire)) }

    /** The receiver goes out of reach. */
    fun dropLink() = radio.execute { gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) } }

    private fun send(frame: ByteArray) {
        val g = gatt ?: return
        tx.value = frame
        app!!.onCharacteristicChanged(g, tx, frame)
    }

    private fun installed(tire: Int): Boolean {
        val count = axles[(tire - 1) / 4]
        val j = (tire - 1) % 4
        return count == 4 || (count == 2 && (j == 0 || j == 3))
    }

    private fun status(type: Int, car: Int, tire: Int): ByteArray =
        if (!installed(tire)) frame(type, car, tire, 0xFF, 0xFF)
        else frame(type, car, tire, temperature[tire] + 50, pressure[tire] shr 8, pressure[tire])

    /** The swap and the learn by deflation send a rear-truck tire as its number plus 14. */
    private fun tireOf(car: Int, b: Int) = if (car == 2) b - 14 else b

    private fun answer(cmd: ByteArray): List<ByteArray> {
        if (cmd.size != 10 || cmd[0] != 0x53.toByte() || cmd[9] != 0x0A.toByte() || check(cmd) != cmd[8]) return listOf()
        val b = IntArray(10) { cmd[it].toInt() and 0xFF }
        val car = b[2]
        val tires = if (car == 1) 14 else 16
        return when (b[1]) {
            0xA0 -> { truckId = cmd.copyOfRange(2, 6); listOf(frame(0xB0, b[2], b[3], b[4], b[5])) }
            0xA1 -> {
                val deflation = b[4] == 0xFF && b[5] == 0xFF && b[6] == 0xFF
                val tire = if (deflation) tireOf(car, b[3]) else b[3]
                sensorIds[tire] = if (deflation) byteArrayOf(0x5A, (++learned).toByte(), tire.toByte()) else cmd.copyOfRange(4, 7)
                val id = sensorIds[tire]
                listOf(frame(0xB1, car, tire, id[0].toInt(), id[1].toInt(), id[2].toInt()))
            }
            0xA3 -> {
                val t1 = tireOf(car, b[3]); val t2 = tireOf(car, b[4])
                sensorIds[t1] = sensorIds[t2].also { sensorIds[t2] = sensorIds[t1] }
                pressure[t1] = pressure[t2].also { pressure[t2] = pressure[t1] }
                temperature[t1] = temperature[t2].also { temperature[t2] = temperature[t1] }
                listOf(frame(0xB3, car, t1, b[4], b[5], b[6], b[7]))
            }
            0xA6 -> (1..tires).map { status(0xB6, car, it) }
            0xA8 -> {
                highTem = b[3] - 50; highPre = b[5] shl 8 or b[4]; lowPre = b[7] shl 8 or b[6]
                listOf(frame(0xB8, car, b[3], b[4], b[5], b[6], b[7]))
            }
            0xA9 -> listOf(frame(0xB9, car, highTem + 50, highPre, highPre shr 8, lowPre, lowPre shr 8))
            0xAA -> { for (i in 0..3) axles[i] = b[3 + i] and 0x0F; listOf(axleFrame(0xBA, car)) }
            0xAB -> listOf(axleFrame(0xBB, car))
            0xD0 -> listOf(frame(0xE0, truckId[0].toInt(), truckId[1].toInt(), truckId[2].toInt(), truckId[3].toInt()))
            0xD1 -> (1..tires).map { val id = sensorIds[it]; frame(0xE1, car, it, id[0].toInt(), id[1].toInt(), id[2].toInt()) }
            0xE0 -> listOf(frame(0xF0, b[2], b[3], b[4], b[5]))
            0xE1 -> listOf(frame(0xF1, b[2]))
            0xED -> listOf(frame(0xFD, car, version[0].toInt(), version[1].toInt(), version[2].toInt(), version[3].toInt()))
            0xAF -> listOf(frame(0xBF, rssiLevel))
            0xE4 -> listOf(frame(0xF4, rssiLevel))
            0xE7 -> { rssiLevel = b[2]; listOf(frame(0xE7, rssiLevel)) }
            0xC2 -> listOf(frame(0xD2, *IntArray(6) { serial[it].toInt() }))
            0xCA -> { serial = cmd.copyOfRange(2, 8); listOf(frame(0xDA, *IntArray(6) { serial[it].toInt() })) }
            else -> listOf()  // C1, the app's acknowledgement, and anything unknown get no answer
        }
    }

    private fun axleFrame(type: Int, car: Int) = frame(type, car, axles[0], axles[1], axles[2], axles[3])

    companion object {
        val UART: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        private fun check(f: ByteArray): Byte = (0..7).fold(0) { x, i -> x xor f[i].toInt() }.toByte()

        /** 53, type, up to six data bytes (the rest FF), the XOR of bytes 0..7, 0A. */
        fun frame(type: Int, vararg data: Int): ByteArray {
            val f = ByteArray(10) { 0xFF.toByte() }
            f[0] = 0x53
            f[1] = type.toByte()
            data.forEachIndexed { i, d -> f[2 + i] = d.toByte() }
            f[8] = check(f)
            f[9] = 0x0A
            return f
        }
    }
}
