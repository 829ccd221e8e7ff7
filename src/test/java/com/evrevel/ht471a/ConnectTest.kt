package com.evrevel.ht471a

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    }
}
