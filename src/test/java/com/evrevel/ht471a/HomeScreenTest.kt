/*
 * Covers the home screen after connecting: tire readings and the low-pressure alarm, then the
 * engineer console that sends typed frames, logs the replies and writes a signal level. Both tests
 * wait with session.until on a condition rather than for a fixed time, because replies come back
 * from session.receiver asynchronously.
 */
package com.evrevel.ht471a

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import com.evrevel.ht471a.Setting.Activity_Number_Keyboard
import com.evrevel.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val session = AppSession()

    @After
    fun stop() = session.stop()

    @Test
    fun tirePageShowsReadingsAndALowTireRaisesItsAlarm() {
        val home = session.connect()
        val tire1 = home.findViewById<FrameLayout>(R.id.Tire_view1)
        assertEquals(View.VISIBLE, tire1.visibility)
        assertEquals("850", tire1.findViewById<TextView>(R.id.tire_tpms_text).text.toString())
        assertEquals("35", tire1.findViewById<TextView>(R.id.tire_tem_text).text.toString())
        // Slot 16 is not enabled on this truck, so its view is hidden rather than shown empty.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.Tire_view16).visibility)

        // The lowered pressure must raise an alarm: the reading turns red, and a notification
        // keyed by tire number 5 is posted with that number in its text.
        session.receiver.pressure[5] = 600
        session.receiver.report(5)
        val tire5 = home.findViewById<FrameLayout>(R.id.Tire_view5)
        val manager = session.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        session.until { shadowOf(manager).allNotifications.isNotEmpty() }
        assertEquals("600", tire5.findViewById<TextView>(R.id.tire_tpms_text).text.toString())
        assertEquals(Color.RED, tire5.findViewById<TextView>(R.id.tire_tpms_text).currentTextColor)
        assertEquals(session.app.getString(R.string.alarm_notify_text, 5), shadowOf(shadowOf(manager).getNotification(5)).contentText)

        home.findViewById<View>(R.id.fragment_show_truck).performClick()
        // Tapping the truck picture must make the app send at least one 0xE1 frame to the
        // receiver.
        session.until { session.sent(0xE1).isNotEmpty() }
    }

    @Test
    fun typedCommandIsWrittenAndItsReplyLoggedAndRssiIsWrittenAndReadBack() {
        // The flag is stored before connect so that the home screen is built with the engineer
        // console visible.
        session.app.getSharedPreferences("Other_Setting", Context.MODE_PRIVATE).edit().putBoolean("Engineer_Mode", true).commit()
        val home = session.connect()
        home.findViewById<EditText>(R.id.edit_send).setText("53A902FFFFFFFFFFFF0A")
        home.findViewById<Button>(R.id.button_send).performClick()
        // The typed hex goes out and is logged with its bytes spaced and a "---TX:" prefix, and
        // the reply is logged with an "RX:" prefix.
        session.until { home.mLogList!!.any { it.startsWith("RX:53 B9 02") } }
        assertTrue(home.mLogList!!.any { it.startsWith("---TX:53 A9 02 FF") })
        val list = home.findViewById<ListView>(R.id.Msg_List)
        // A ListView creates no rows until it is measured and laid out, and Robolectric lays out
        // nothing on its own. The fixed 480 by 800 pass produces row 0 so it can be long-clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.getChildAt(0).performLongClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Clear", (menu.listView.adapter.getItem(0) as android.view.MenuItem).title)
        menu.listView.performItemClick(null, 0, 0)
        // Choosing Clear must remove the logged TX line.
        session.until { home.mLogList!!.none { it.startsWith("---TX:53 A9 02 FF") } }

        home.findViewById<Button>(R.id.write_rssi).performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        val keyboard = AndroidHost.launch<Activity_Number_Keyboard>(request.intent)
        // The keyboard must refuse a letter for a level and stay open. It then takes the digits 5
        // and 0.
        keyboard.findViewById<View>(R.id.key_A).performClick()
        keyboard.findViewById<View>(R.id.ok).performClick()
        assertFalse("a letter is no level", keyboard.isFinishing)
        keyboard.findViewById<View>(R.id.clear).performClick()
        keyboard.findViewById<View>(R.id.key_5).performClick()
        keyboard.findViewById<View>(R.id.key_0).performClick()
        keyboard.findViewById<View>(R.id.ok).performClick()
        shadowOf(home).receiveResult(request.intent, shadowOf(keyboard).resultCode, shadowOf(keyboard).resultIntent)
        val read = home.findViewById<TextView>(R.id.read_rssi_text)
        session.until { read.text.toString() == "RSSI：-50db" }
        // The typed 50 is stored as 0xCE, which is -50 as a signed byte (256 - 50 = 206), and is
        // read back and shown as -50db.
        assertEquals(0xCE, session.receiver.rssiLevel)
    }
}
