/*
 * Unit tests for Cmd frames, Truck_Info parsing and the CmdSequenceHandler retry logic, with
 * receiver replies built by frame(). The sequencer test records the broadcasts the handler sends
 * and compares their order.
 */
package com.evrevel.orange_tpms_library.HT430BLE

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.evrevel.stubs.ReceiverStandIn.Companion.frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun frameGetsItsCheckByteAndAWrongStartOrEndIsRefused() {
        val cmd = Cmd()
        cmd.setdata(1, 0xA0.toByte())
        cmd.ReadyCmd()
        // ReadyCmd fills byte 8 as a check byte, which is 0x0C for this frame.
        assertEquals(0x0C.toByte(), cmd.getdata()[8])
        assertNotNull(Cmd(cmd.getdata()).getdata())
        // Changing the start byte (0) or the end byte (9) makes parsing yield null data.
        assertNull(Cmd(cmd.getdata().clone().also { it[0] = 0x54 }).getdata())
        assertNull(Cmd(cmd.getdata().clone().also { it[9] = 0x0C }).getdata())
    }

    @Test
    fun truckInfoReadsThresholdsTireStatusAndPositions() {
        val truck = Truck_Info(2, app)
        // The first payload byte is the high temperature plus 50. The two limits follow low byte
        // first: 0xB0,0x04 gives 1200 and 0xBE,0x02 gives 702.
        truck.setTruck_Info(Cmd(frame(0xB9, 2, 90 + 50, 0xB0, 0x04, 0xBE, 0x02)))
        assertEquals(listOf(90, 1200, 702), listOf(truck.high_tem, truck.high_pre, truck.low_pre))

        // Tire pressure is high byte first (0x03,0x52 gives 850) and temperature is less 50 (85
        // gives 35). Tire 4 has 0x0258 = 600, below 702, and 95, above 90, so both alarms are set.
        // 0xFF 0xFF marks lost signal.
        truck.setTruck_Info(Cmd(frame(0xB6, 2, 3, 35 + 50, 0x03, 0x52)))
        truck.setTruck_Info(Cmd(frame(0xB5, 2, 4, 95 + 50, 0x02, 0x58)))
        truck.setTruck_Info(Cmd(frame(0xB6, 2, 5, 0xFF, 0xFF)))
        assertEquals(listOf(850, 35, 0), truck.Tire[3].let { listOf(it.pre, it.tem, if (it.pre_alarm || it.tem_alarm) 1 else 0) })
        assertTrue(truck.Tire[4].pre_alarm && truck.Tire[4].tem_alarm)
        assertFalse(truck.Tire[5].signal)

        // On truck 1, reported position 2 is stored in Tire[4].
        val front = Truck_Info(1, app)
        front.setTruck_Info(Cmd(frame(0xB6, 1, 2, 85, 0x03, 0x52)))
        assertEquals(850, front.Tire[4].pre)

        // Each axle byte counts the tires in a four-slot group. A 4 enables all four, a 2 enables
        // the outer pair (5 and 8), and a 0 enables none (9 to 12).
        truck.setTruck_Info(Cmd(frame(0xBB, 2, 0x04, 0x02, 0x00, 0x04)))
        val enabled = (1..16).filter { truck.Tire[it].enable }
        assertEquals(listOf(1, 2, 3, 4, 5, 8, 13, 14, 15, 16), enabled)
    }

    @Test
    fun commandIsSentAgainThenGivenUpWhenTheReceiverStaysSilent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = mutableListOf<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard.add(intent.action!!.substringAfterLast('.')) }
        }, IntentFilter().apply {
            listOf(CmdSequenceHandler.ACTION_SEND_AGAIN, CmdSequenceHandler.ACTION_RECEIVE_FAIL, CmdSequenceHandler.ACTION_RECEIVE_CMD, CmdSequenceHandler.ACTION_CMD_SUCCESS).forEach { addAction(it) }
        })
        val handler = CmdSequenceHandler(activity)
        val main = shadowOf(Looper.getMainLooper())

        // An answered command gives receive_cmd and then success, with no resend within 10 s.
        handler.updateCmd(handler.readyTXCmd(0xA9.toByte(), 2))
        handler.updateRXCmd(Cmd(frame(0xB0, 2)))
        handler.updateRXCmd(Cmd(frame(0xB9, 2, 140, 0xB0, 4, 0xBE, 2)))
        main.idleFor(Duration.ofSeconds(10))
        assertEquals(listOf("receive_cmd", "success"), heard)

        heard.clear()
        // With no reply, each 4 s wait spends one attempt: two resends, then receive_fail.
        handler.updateCmd(handler.readyTXCmd(0xA0.toByte(), 2))
        repeat(3) { main.idleFor(Duration.ofSeconds(4)) }
        assertEquals(listOf("again", "again", "receive_fail"), heard)

        heard.clear()
        handler.updateCmd(handler.readyTXCmd(0xD1.toByte(), 2))  // sixteen replies due, one comes
        // A 0xD1 command is answered by only one of its sixteen 0xE1 replies, so it still times
        // out after two resends.
        handler.updateRXCmd(Cmd(frame(0xE1, 2, 1)))
        repeat(3) { main.idleFor(Duration.ofSeconds(2)) }
        // Passing raw bytes rather than a readyTXCmd result keeps the spent count, so the next
        // timeout fails again with no resend.
        handler.updateCmd(frame(0xE2, 2))  // keeps the spent attempt count
        repeat(2) { main.idleFor(Duration.ofSeconds(2)) }
        // A fresh readyTXCmd starts over, and its reply ends in success.
        handler.updateCmd(handler.readyTXCmd(0xA0.toByte(), 2))
        handler.updateRXCmd(Cmd(frame(0xB0, 2)))
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("receive_cmd", "again", "again", "receive_fail", "receive_fail", "receive_cmd", "success"), heard)
    }
}
