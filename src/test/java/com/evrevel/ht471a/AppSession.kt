package com.evrevel.ht471a

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.widget.ListView
import com.evrevel.bletriggertool.service_ble.DeviceListActivity
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.stubs.AndroidHost
import com.evrevel.stubs.ReceiverStandIn
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app on a phone whose Bluetooth and location are on, with the receiver's stand-in in reach
 * and a local upload server that records each statement and answers with reply.
 */
class AppSession {
    val app: Truck_App = RuntimeEnvironment.getApplication() as Truck_App
    val receiver = ReceiverStandIn().install()
    val posted = CopyOnWriteArrayList<String>()
    @Volatile var reply = "success"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            posted.add(String(ex.requestBody.readBytes()))
            val body = reply.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    init {
        MysqDatabase.ip = "http://127.0.0.1:${server.address.port}/exsql"
        OgPublic.instance = null
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AndroidHost.startServices()
    }

    fun stop() = server.stop(0)

    fun until(seconds: Double = 20.0, done: () -> Boolean) = assertTrue("timed out", AndroidHost.runUntil(seconds, done))

    /** The truck screen: scan, pick the receiver from the list, connect; returns the home screen. */
    fun pickAndConnect(truck: ShowTruckActivity): Activity_HomeScreen {
        AndroidHost.runUntil(0.1) { false }  // the service binds
        truck.findViewById<android.view.View>(R.id.scanbutton).performClick()
        val request = shadowOf(truck).nextStartedActivityForResult
        assertNull("one device list a tap", shadowOf(truck).nextStartedActivityForResult)
        val list = AndroidHost.launch<DeviceListActivity>(request.intent)
        val devices = list.findViewById<ListView>(R.id.new_devices)
        devices.performItemClick(null, 0, 0)
        val picked = shadowOf(list)
        shadowOf(truck).receiveResult(request.intent, picked.resultCode, picked.resultIntent)
        until { shadowOf(truck).peekNextStartedActivity()?.component?.className == Activity_HomeScreen::class.java.name }
        return AndroidHost.next(truck)
    }

    /** Opens the truck screen and connects; returns the home screen once its sync is done. */
    fun connect(): Activity_HomeScreen {
        val truck = AndroidHost.launch<ShowTruckActivity>(Intent(app, ShowTruckActivity::class.java))
        val home = pickAndConnect(truck)
        until(40.0) { home.SyncHandler == null && receiver.received.any { it[1] == 0xAF.toByte() } }
        return home
    }

    /** How many threads of the given screen still sit in a Looper's loop. */
    fun looping(screen: Class<*>) = Thread.getAllStackTraces().values.count { stack ->
        stack.any { it.className == "android.os.Looper" && it.methodName == "loop" } && stack.any { it.className.startsWith(screen.name) }
    }

    /** The frames the receiver got of the given command type. */
    fun sent(type: Int) = receiver.received.filter { it[1] == type.toByte() }
}

/** The text of every TextView in the view tree. */
fun texts(view: android.view.View): List<String> = when (view) {
    is android.widget.TextView -> listOf(view.text.toString())
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

/** Whether the dialog shown last holds the given string. */
fun latestDialogShows(text: String): Boolean =
    org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { it.isShowing && text in texts(it.window!!.decorView) } ?: false
