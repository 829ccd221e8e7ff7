/*
 * Drives the app through AppSession to check connecting to a receiver and the path where Bluetooth
 * is off. The first test connects, then checks that the receiver is saved and that its identity
 * and the tire enable state are filled in. It then reopens the truck screen and checks that the
 * connection log is only added to. The second test saves a receiver, turns the adapter off and
 * refuses the prompt to enable it.
 */
package com.evrevel.ht471a

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.evrevel.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val session = AppSession()

    @After
    fun stop() = session.stop()

    @Test
    fun pickedReceiverConnectsSyncsAndIsSaved() {
        val home = session.connect()
        assertEquals(session.receiver.address, session.app.loadTruckBleName())
        assertEquals(session.receiver.name, PublicBeans.serialNumber)
        assertTrue(PublicBeans.systemUID.startsWith("000117"))
        assertEquals("Connected", PublicBeans.ble_connect)
        assertTrue(home.mTruck[2]!!.Enable)

        // single() fails if connecting wrote no log file or more than one, so this also pins the
        // run to exactly one file.
        val log = session.app.getExternalFilesDir("logdata")!!.listFiles()!!.single()
        val lines = log.readLines()
        assertTrue(lines.any { it.endsWith(",Connected") })
        AndroidHost.launch<ShowTruckActivity>(Intent(session.app, ShowTruckActivity::class.java))
        AndroidHost.runUntil(0.1) { false }  // the service binds and the saved receiver is looked for
        // Reopening the screen may append lines, but the lines already written must stay unchanged
        // and in the same order.
        assertEquals(lines, log.readLines().take(lines.size))
    }

    @Test
    fun refusingToTurnBluetoothOnClosesTheTruckScreen() {
        session.app.saveTruckBleName(session.receiver.address)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val truck = AndroidHost.launch<ShowTruckActivity>(Intent(session.app, ShowTruckActivity::class.java))
        AndroidHost.runUntil(0.1) { false }
        val prompt = shadowOf(truck).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        shadowOf(truck).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        assertTrue(truck.isFinishing)
    }
}
