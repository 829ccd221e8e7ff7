/*
 * Opens a screen that hands off to GlitterActivity, takes the object the page calls, and plays the
 * page's side. Each call sends a JSON request and waits until the JavaScript the app evaluates
 * back contains the expected text. The tests read and write axles, serials and tire ids through
 * the page. They check the receiver and, after the page closes, the home screen.
 */
package com.evrevel.ht471a

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.Setting.Activity_Rx_Setting
import com.evrevel.ht471a.Setting.Activity_Tire_Position_Setting
import com.evrevel.stubs.AndroidHost
import com.quavalio.glitter.GlitterActivity
import com.quavalio.glitter.GlitterInterFace
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric's WebView runs no JavaScript, so these tests play the page's part. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    private val session = AppSession()
    private lateinit var home: Activity_HomeScreen
    private lateinit var glitter: GlitterActivity
    /**
     * The bridge object registered on the WebView under the name GlitterInterFace.
     */
    private lateinit var page: GlitterInterFace
    /**
     * Every script the app has evaluated, in order, gathered while call waits.
     */
    private val evaluated = mutableListOf<String>()
    /**
     * Callback id of the latest request; call increments it before sending.
     */
    private var id = 0

    @After
    fun stop() = session.stop()

    private fun <T : Activity> open(type: Class<T>) {
        home = session.connect()
        val screen = AndroidHost.launch<T>(Intent(session.app, type).putExtra("Truck", 2))
        // AndroidHost.next yields the GlitterActivity that the screen started.
        glitter = AndroidHost.next(screen)
        page = shadowOf(glitter.webRoot).getJavascriptInterface("GlitterInterFace") as GlitterInterFace
    }

    /** Calls the app as the page does; waits until the page has been handed what `expected` names. */
    private fun call(function: String, data: String, vararg expected: String) {
        page.runJsInterFace("""{"functionName":"$function","callBackId":${++id},"data":$data}""")
        val main = shadowOf(Looper.getMainLooper())
        // Wall-clock limit of 20 s, after which the asserts below report whichever text never
        // arrived.
        val end = System.nanoTime() + 20_000_000_000L
        while (System.nanoTime() < end && !expected.all { e -> evaluated.any { e in it } }) {
            // Tasks run one at a time so that each evaluated script can be caught. When the looper
            // is idle, a short sleep gives background threads time to post.
            if (main.isIdle) Thread.sleep(2) else main.runOneTask()
            val last = shadowOf(glitter.webRoot).lastEvaluatedJavascript
            // The shadow keeps only the latest script, so it is read after every task. An identity
            // compare means the same string object is not added twice.
            if (last != null && evaluated.lastOrNull() !== last) evaluated.add(last)
        }
        expected.forEach { e -> assertTrue("page never got $e", evaluated.any { e in it }) }
    }

    /**
     * The expected text is built before call runs, so id + 1 is the callback id that call is about
     * to use.
     */
    private fun answer(data: String) = "glitter.callBackList.get(${id + 1})($data)"

    @Test
    fun rxSettingPageReadsAndWritesAxlesAndSerial() {
        open(Activity_Rx_Setting::class.java)
        call("changeHome", """{"open":"open"}""", answer("""{"data":"Activity_Rx_Setting"}"""))
        call("setLanguages", """{"name":["page_close"]}""", answer("""{"data":{"page_close":"${session.app.getString(R.string.page_close)}"}}"""))
        // Receiver replies reach the page through glitter.rx_HT430 as spaced hex; this read
        // returns axles 04 04 02 00.
        call("getTx", """{"type":"讀取輪軸"}""", answer("""{"data":"ok"}"""), "glitter.rx_HT430(\"53 BB 02 04 04 02 00")
        call("getTx", """{"type":"設定輪軸","txData":"04040404"}""", "glitter.rx_HT430(\"53 BA 02 04 04 04 04")
        call("getTx", """{"type":"設定序列號","txData":"53CA0102030405060A0A"}""", "glitter.rx_HT430(\"53 DA 01 02 03 04 05 06")
        call("getTx", """{"type":"讀取序列號","txData":"53C2FFFFFFFFFFFFFF0A"}""", "glitter.rx_HT430(\"53 D2 01 02 03 04 05 06")
        call("command_finish", """{"finish":"success"}""", answer("""{"data":"success"}"""))
        // Finishing with success must produce a post containing 'success'.
        session.until { session.posted.any { "'success'" in it } }
    }

    @Test
    fun tirePositionPageReadsIdsAndWritesAnIdAndAxles() {
        open(Activity_Tire_Position_Setting::class.java)
        call("changeHome", """{"open":"open"}""", answer("""{"data":"Activity_Tire_Position_Setting"}"""))
        call("getTx", """{"type":"讀取ID"}""", "glitter.rx_HT430(\"53 E1 02 10 1A 2B 10")
        call("getTx", """{"type":"設定ID","txData":"53A1020CA1B2C3FFFF0A"}""", "glitter.rx_HT430(\"53 B1 02 0C A1 B2 C3")
        // Byte 0x0C in the typed frame selects position 12, so the id A1 B2 C3 lands in
        // sensorIds[12].
        assertArrayEquals(byteArrayOf(0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()), session.receiver.sensorIds[12])
        call("getTx", """{"type":"設定輪軸","txData":"53AA0204040404FFFF0A"}""", "glitter.rx_HT430(\"53 BA 02 04 04 04 04")
        call("getTx", """{"type":"讀取輪軸"}""", "glitter.rx_HT430(\"53 BB 02 04 04 04 04")
        session.until { session.looping(Activity_Tire_Position_Setting::class.java) == 0 }

        // Once the page is destroyed, tire reports must reach the home screen again, so tire 1
        // shows the new 700.
        Instrumentation().callActivityOnDestroy(glitter)  // the page is closed
        session.receiver.pressure[1] = 700
        session.receiver.report(1)
        session.until { home.findViewById<View>(R.id.Tire_view1).findViewById<TextView>(R.id.tire_tpms_text).text.toString() == "700" }
    }
}
