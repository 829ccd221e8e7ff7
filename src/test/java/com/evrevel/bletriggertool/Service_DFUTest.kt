/*
 * Robolectric tests of the firmware update path. S19 files are built row by row into temporary
 * files and sent through Service_DFU to a simulated device, and the frames, progress values and
 * outcome it records are checked. The device answers each frame 100 ms later on its own thread
 * while SendFW runs on another, so each test waits on a latch for the outcome and then for SendFW
 * to return. Two more tests check the time-sync frame's length byte and S19_Analysis's checksum
 * check.
 */
package com.evrevel.bletriggertool

import com.evrevel.bletriggertool.dfu.Callback_DFU
import com.evrevel.bletriggertool.dfu.DFU_Format
import com.evrevel.bletriggertool.dfu.Service_DFU
import com.evrevel.bletriggertool.dfu.S19.Callback_S19
import com.evrevel.bletriggertool.dfu.S19.S19_Analysis
import com.evrevel.bletriggertool.dfu.S19.S19_Code
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Service_DFUTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    /** One S-record: type, count, address, data, and the checksum that makes them sum to 0xFF. */
    private fun row(type: Char, address: Int, data: ByteArray, addressBytes: Int = 2, checksumError: Int = 0): String {
        // Big-endian address: 0x8000 over 2 bytes gives 80 00, and over 4 bytes gives 00 00 80 00.
        val addr = ByteArray(addressBytes) { (address shr (8 * (addressBytes - 1 - it))).toByte() }
        // Address, data and the checksum byte; 2 address bytes and 16 data bytes give 19 (0x13).
        val count = addr.size + data.size + 1
        val sum = count + addr.sumOf { it.toInt() and 0xFF } + data.sumOf { it.toInt() and 0xFF }
        // For row('9', 0, empty), count is 3 and the sum is 3, so the checksum is 0xFC and the row
        // is S9030000FC; checksumError shifts this by its amount.
        return "S$type%02X".format(count) + hex(addr) + hex(data) + "%02X".format((0xFF - sum + checksumError) and 0xFF)
    }

    /**
     * Each row, the last one included, ends in CRLF.
     */
    private fun file(vararg rows: String) = File.createTempFile("firmware", ".s19").apply { deleteOnExit(); writeText(rows.joinToString("") { "$it\r\n" }) }

    /** A device that answers each frame with status 0, a link's round trip after it went out. */
    private inner class Device : Callback_DFU {
        lateinit var service: Service_DFU
        val frames = CopyOnWriteArrayList<ByteArray>()
        val progress = CopyOnWriteArrayList<Int>()
        val done = CountDownLatch(1)
        var result = 0
        private val radio = Executors.newSingleThreadScheduledExecutor()

        override fun onDFUSendData(data: ByteArray) {
            frames.add(data)
            // Echoes the command byte at index 1, so each reply matches the frame it answers.
            val reply = byteArrayOf(0xF5.toByte(), data[1], 0, 3, 0, 0, 0x0A)
            // Index 5 is the XOR of bytes 0 to 4; for command 0 that is 0xF5 ^ 3 = 0xF6.
            reply[5] = (0..4).fold(0) { x, i -> x xor reply[i].toInt() }.toByte()
            radio.schedule({ service.onReceive(reply) }, 100, TimeUnit.MILLISECONDS)
        }
        override fun onDFUChange(Value: Int) { progress.add(Value) }
        override fun onDFUCheckDone() {}
        /**
         * 1 marks success; on failure the service's status code is kept for the asserts.
         */
        override fun onDFUSuccess(Value: Int) { result = 1; done.countDown() }
        override fun onDFUFailure(status: Int) { result = status; done.countDown() }

        fun update(file: File) {
            service = Service_DFU(this)
            // SendFW runs on a daemon thread, so a hang fails the 10 s await or the 2 s join
            // instead of blocking the test run.
            val sender = Thread { service.SendFW(file.path) }.apply { isDaemon = true; start() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
            sender.join(2000)
            assertFalse("SendFW never returned", sender.isAlive)
        }
    }

    @Test
    fun firmwareGoesOutRowByRowAndSucceeds() {
        val device = Device()
        val data = ByteArray(16) { it.toByte() }
        // A header row, two 16-byte S1 rows at 0x8000 and 0x8010, and an S9 end row.
        device.update(file(row('0', 0, "HDR".toByteArray()), row('1', 0x8000, data), row('1', 0x8010, data), row('9', 0, ByteArray(0))))
        assertEquals(1, device.result)
        // One frame each of commands 0 and 1, one command 2 per data row, then 0x0B.
        assertEquals(listOf(0, 1, 2, 2, 0x0B), device.frames.map { it[1].toInt() })
        // Index 5 here is 0x0A ^ 3 = 9, the same XOR rule the device uses.
        assertArrayEquals(byteArrayOf(0x0A, 0, 0, 3, 0, 9, 0xF5.toByte()), device.frames[0])
        // Bytes 4 to 7 carry 0x8000, the first row's address.
        assertEquals("000080000002000000000200", hex(device.frames[1].copyOfRange(4, 16)))
        // The first data frame carries the row's address 0x8000, its length 0x10 (16), then the 16
        // data bytes 0 to 15.
        assertEquals("00008000" + "00000010" + hex(data), hex(device.frames[2].copyOfRange(4, 28)))
        // Three progress reports, with no 100 reported before success.
        assertEquals(listOf(25, 50, 75), device.progress)
    }

    @Test
    fun firmwareNotStartingAt8000IsRefused() {
        val device = Device()
        // The first S1 row is at 0x9000, so the update stops after the command 0 frame.
        device.update(file(row('0', 0, "HDR".toByteArray()), row('1', 0x9000, ByteArray(16)), row('9', 0, ByteArray(0))))
        assertEquals(Service_DFU.DFU_FAILURE_INFO_FILE, device.result)
        assertEquals(listOf(0), device.frames.map { it[1].toInt() })
    }

    @Test
    fun unreadableFileIsRefused() {
        val device = Device()
        // A path that cannot be read fails with the same file error as a wrong start address.
        device.update(File("/nonexistent/firmware.s19"))
        assertEquals(Service_DFU.DFU_FAILURE_INFO_FILE, device.result)
    }

    @Test
    fun timeSyncLengthCountsItsSixBytesAndTheTwoAfter() {
        // The six bytes are the 12 yyMMddHHmmss digits packed two to a byte; adding the two bytes
        // after them gives 8 at index 3.
        assertEquals(8, DFU_Format(DFU_Format.TX_SYNC_TIME).Set_Cmd()[3].toInt())
    }

    @Test
    fun rowWithAWrongChecksumFailsTheAnalysis() {
        var outcome = ""
        val callback = object : Callback_S19 {
            override fun onAnalysisSuccess(data: Array<S19_Code>) { outcome = "success" }
            override fun onAnalysisFailure() { outcome = "failure" }
        }
        val good = row('1', 0x8000, ByteArray(4))
        // The outcome is checked right after construction, so the analysis reports before the
        // constructor returns.
        S19_Analysis((row('0', 0, ByteArray(0)) + "\r\n" + good + "\r\n").toByteArray(), callback)
        assertEquals("success", outcome)
        // checksumError = 1 raises the checksum by one, so the row no longer sums to 0xFF.
        S19_Analysis((row('0', 0, ByteArray(0)) + "\r\n" + row('1', 0x8000, ByteArray(4), checksumError = 1) + "\r\n\r\n").toByteArray(), callback)
        assertEquals("failure", outcome)
    }
}
