/*
 * Each test connects, opens one settings screen for truck 2 and completes a write through it. It
 * then checks both the receiver's stored value and the home screen's copy in home.mTruck.
 * Keyboards and confirm dialogs are played by launching the activity the screen asked for and
 * passing its result back. Every write counts as done once the dialog showing complete_msg
 * appears.
 */
package com.evrevel.ht471a

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ToggleButton
import android.view.KeyEvent
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.Setting.Activity_Deflation
import com.evrevel.ht471a.Setting.Activity_Enter_ID
import com.evrevel.ht471a.Setting.Activity_ID_Keyboard
import com.evrevel.ht471a.Setting.Activity_Position_Setting
import com.evrevel.ht471a.Setting.Activity_Setting
import com.evrevel.ht471a.Setting.Activity_Swap_Setting
import com.evrevel.ht471a.Setting.Activity_TPMS_Setting
import com.evrevel.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val session = AppSession()
    /**
     * Set only by open, so tests read it after calling open.
     */
    private lateinit var home: Activity_HomeScreen

    @After
    fun stop() = session.stop()

    private inline fun <reified T : Activity> open(): T {
        // Connecting first gives the settings screen a live receiver and supplies the home screen
        // whose truck data the tests check afterwards.
        home = session.connect()
        // The "Truck" extra selects truck 2, the same index the tests read in home.mTruck.
        val intent = Intent(session.app, T::class.java).putExtras(Bundle().apply { putInt("Truck", 2) })
        return AndroidHost.launch(intent)
    }

    /** Answers the activity started for a result from `from`: the answering activity is built, acted on, and its result handed back. */
    private fun <T : Activity> answer(from: Activity, act: (T) -> Unit) {
        val request = shadowOf(from).nextStartedActivityForResult
        val answering = AndroidHost.launch<T>(request.intent)
        act(answering)
        shadowOf(from).receiveResult(request.intent, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)
    }

    /**
     * Presses each key by view id, then OK; the keyboard returns the typed text as its activity
     * result.
     */
    private fun typeId(keyboard: Activity_ID_Keyboard, keys: List<Int>) {
        keys.forEach { keyboard.findViewById<View>(it).performClick() }
        keyboard.findViewById<View>(R.id.ok).performClick()
    }

    private fun completes() = session.until { latestDialogShows(session.app.getString(R.string.complete_msg)) }

    @Test
    fun truckIdIsWrittenAndReadBack() {
        val setting = open<Activity_Setting>()
        val rear = setting.findViewById<Button>(R.id.btn_rear_id)
        // TK01 is the id the receiver holds when the connection is made.
        assertEquals("TK01", rear.text.toString())
        rear.performClick()
        answer<Activity_ID_Keyboard>(setting) { typeId(it, listOf(R.id.key_A, R.id.key_B, R.id.key_1, R.id.key_2)) }
        completes()
        // The four typed characters are stored as their character bytes, so AB12 reads back as the
        // same string. The button also shows the new id.
        assertEquals("AB12", String(session.receiver.truckId))
        assertEquals("AB12", rear.text.toString())
    }

    @Test
    fun positionsAreSet() {
        val position = open<Activity_Position_Setting>()
        assertTrue(position.findViewById<ToggleButton>(R.id.position9).isChecked)
        assertFalse(position.findViewById<ToggleButton>(R.id.position13).isChecked)
        // Positions 13 to 16 form the fourth axle, so after agreeing, axles[3] holds 4 and tire 16
        // becomes enabled in the home copy.
        listOf(R.id.position13, R.id.position14, R.id.position15, R.id.position16).forEach { position.findViewById<ToggleButton>(it).isChecked = true }
        // onClickAgree is called directly, with one of the screen's views standing as the clicked
        // view.
        position.onClickAgree(position.findViewById(R.id.position1))
        completes()
        assertEquals(4, session.receiver.axles[3])
        assertTrue(home.mTruck[2]!!.Tire[16].enable)
        Instrumentation().callActivityOnResume(home)  // back on the home screen, its tires are redrawn
        // The test waits for the home screen to finish syncing its tires and for looping on that
        // screen to reach 0.
        session.until { home.SyncFlag && session.looping(Activity_HomeScreen::class.java) == 0 }
    }

    @Test
    fun twoTiresAreSwappedOnceConfirmed() {
        val swap = open<Activity_Swap_Setting>()
        session.until { swap.findViewById<View>(R.id.position2).visibility == View.VISIBLE }
        // The id is taken before the swap; afterwards position 2 must hold what position 1 had.
        val first = session.receiver.sensorIds[1]
        swap.findViewById<View>(R.id.position1).performClick()
        swap.findViewById<View>(R.id.position2).performClick()
        // The swap is sent only after the RequestDialog is answered yes.
        answer<RequestDialog>(swap) { it.findViewById<View>(R.id.yes).performClick() }
        completes()
        assertArrayEquals(first, session.receiver.sensorIds[2])
        assertFalse(home.mTruck[2]!!.Tire[15].enable)
        session.until { session.looping(Activity_Swap_Setting::class.java) == 0 }
    }

    @Test
    fun thresholdsAndUnitsAreSet() {
        val tpms = open<Activity_TPMS_Setting>()
        tpms.findViewById<View>(R.id.hi_btn_plus).performClick()
        // Raising the high limit once and switching to psi are held until confirmed. The
        // notification toggle, however, is saved at once, before any confirmation.
        tpms.findViewById<View>(R.id.psi).performClick()
        tpms.findViewById<View>(R.id.setting_alert_notification).performClick()
        assertFalse(session.app.loadNotifyMode())
        // Leaving with back asks for confirmation; once confirmed, the screen reports TPMS_SETTED,
        // and 1206 reaches both the receiver and the home copy.
        tpms.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        answer<RequestDialog>(tpms) { it.findViewById<View>(R.id.yes).performClick() }
        completes()
        assertEquals(Activity_TPMS_Setting.TPMS_SETTED, shadowOf(tpms).resultCode)
        assertEquals(1206, session.receiver.highPre)
        assertEquals(1206, home.mTruck[2]!!.high_pre)
        assertTrue(session.sent(0xA6).size >= 2)
        // After the unit change, tire 1 on the home screen is shown in psi.
        session.until { home.findViewById<View>(R.id.Tire_view1).findViewById<android.widget.TextView>(R.id.tire_tpms_text).text.toString() == "123.4" }
    }

    @Test
    fun tireIsLearnedByDeflation() {
        val deflation = open<Activity_Deflation>()
        // Position views appear only after the truck data arrives, so the test waits for them
        // before tapping.
        session.until { deflation.findViewById<View>(R.id.position5).visibility == View.VISIBLE }
        deflation.findViewById<View>(R.id.position5).performClick()
        deflation.findViewById<View>(R.id.enter).performClick()
        completes()
        // The learn frame for position 5 carries 19 in byte 3. The learned id must then match
        // between the receiver and the home copy.
        assertEquals(19.toByte(), session.sent(0xA1).last()[3])
        assertArrayEquals(session.receiver.sensorIds[5], home.mTruck[2]!!.Tire[5].Tire_ID)
        assertEquals(0x5A.toByte(), session.receiver.sensorIds[5][0])

        // A second learn is started and the screen is destroyed during its countdown. Two reads
        // 1.5 s apart must show the same text, so the countdown stops updating.
        val again = AndroidHost.launch<Activity_Deflation>(Intent(session.app, Activity_Deflation::class.java).putExtra("Truck", 2))
        again.findViewById<View>(R.id.position5).performClick()
        again.findViewById<View>(R.id.enter).performClick()
        val countdown = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.msg)
        Instrumentation().callActivityOnDestroy(again)  // the screen is closed while learning
        AndroidHost.runUntil(1.5) { false }
        val shown = countdown.text.toString()
        AndroidHost.runUntil(1.5) { false }
        assertEquals(shown, countdown.text.toString())
    }

    @Test
    fun tireIsLearnedByEnteredId() {
        val enter = open<Activity_Enter_ID>()
        session.until { enter.findViewById<View>(R.id.position6).visibility == View.VISIBLE }
        enter.findViewById<View>(R.id.position6).performClick()
        enter.findViewById<View>(R.id.enter).performClick()
        // Each pair of typed hex characters packs into one byte: A,1,B,2,C,3 becomes 0xA1 0xB2
        // 0xC3.
        answer<Activity_ID_Keyboard>(enter) { typeId(it, listOf(R.id.key_A, R.id.key_1, R.id.key_B, R.id.key_2, R.id.key_C, R.id.key_3)) }
        completes()
        assertArrayEquals(byteArrayOf(0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()), session.receiver.sensorIds[6])
        assertArrayEquals(session.receiver.sensorIds[6], home.mTruck[2]!!.Tire[6].Tire_ID)
        session.until { session.looping(Activity_Enter_ID::class.java) == 0 }
    }
}
