/*
 * Opens a Glitter web page and links its JavaScript requests to tire-position and ID commands for
 * one truck, whose index comes from the "Truck" extra. Outgoing commands are sent as "Cmd Setting"
 * broadcasts, and received commands reach the page through rx(), because onCreate registers this
 * activity as Activity_HomeScreen.command. The read requests run on worker threads that send a
 * command and then block on the shared mWait latch for up to 10 s. ReceiverCmd releases that latch
 * when a success broadcast carries 0xBB at byte 1.
 */
package com.evrevel.ht471a.Setting

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.quavalio.glitter.GlitterActivity
import com.quavalio.glitter.JavaScriptInterFace
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.PublicBeans
import com.evrevel.ht471a.R
import com.evrevel.ht471a.Truck_App
import com.evrevel.ht471a.callback.C_Command
import com.evrevel.orange_tpms_library.FormatConvert
import com.evrevel.orange_tpms_library.HT430BLE.Cmd
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info

import org.json.JSONObject

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Activity_Tire_Position_Setting : AppCompatActivity(), C_Command {
    var activity : Activity = this
    private var Rx_Setting: WebView? = null
    var handler = Handler(Looper.getMainLooper())

    /**
     * Truck index from the intent, narrowed to a Byte; it selects the Truck_Info and is the target
     * passed to every readyTXCmd call.
     */
    private var Setting_Truck: Byte = 0;

    private lateinit var mApp: Truck_App
    private lateinit var mCmdHandler: CmdSequenceHandler
    /**
     * Each wait_process call replaces this latch, so a second wait started before the first ends
     * leaves the first to time out. The main-thread receiver counts it down.
     */
    private var mWait: CountDownLatch? = null

    private var Truck: Truck_Info? = null

    private lateinit var mReceiverCmd: ReceiverCmd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rx_setting)
        Rx_Setting= findViewById<View>(R.id.rx_setting_view) as WebView
        // The !! throws if the activity is started without extras.
        Setting_Truck = intent.extras!!.getInt("Truck").toByte()
        mApp = application as Truck_App
        Truck = mApp.getTruck(Setting_Truck.toInt())
        for (i in Truck!!.Tire.indices) {
            Log.e("Truck_Tire", i.toString() + "," + FormatConvert.ByteToStringbyte(Truck!!.Tire[i].Tire_ID))
        }
        // Registering here routes received commands to rx(), which forwards them to the web page.
        Activity_HomeScreen.command = this
        mCmdHandler = CmdSequenceHandler(this)
        init_ifilter()

        // The asset folder is set before GlitterActivity starts, and this activity stays
        // underneath while the page is shown.
        GlitterActivity.setUp("file:///android_asset/appData",null,"appData")

        startActivity(Intent(activity, GlitterActivity::class.java))
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("closeApp") { request ->
            handler.post {
                // Posted to the main-looper handler so finish() and startActivity run on the UI
                // thread.
                GlitterActivity.instance().finish()
                finish()
            }
        })
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("goMenuApp") { request ->
            handler.post {
                GlitterActivity.instance().finish()
                startActivity(Intent(this, Activity_HomeScreen::class.java))
                finish()
            }
        })
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("getTx") { request ->
            val type = "" + request.receiveValue["type"]
            var txData = "" + request.receiveValue["txData"]
            Log.e("message", "$type,$txData")
            if(type=="讀取輪軸"){
                Check_ID()
            }
            if(type=="設定輪軸"){
                // Four tire position bytes as hex pairs
                txData = txData.substring(6, 14)
                // Example: characters 6 to 13 of "AABBCC01020304" are "01020304", giving positions
                // 1, 2, 3, 4. Shorter input throws StringIndexOutOfBoundsException, and non-hex
                // input throws NumberFormatException.
                onClickAgree(
                    txData.substring(0,2).toInt(16),
                    txData.substring(2,4).toInt(16),
                    txData.substring(4,6).toInt(16),
                    txData.substring(6,8).toInt(16)
                )
            }
            if(type=="設定ID"){
                PublicBeans.send_Command(txData)
            }
            if(type=="讀取ID"){
                // Same pattern as Check_ID, but it sends 0xD1 and does not reset the screen
                // orientation.
                Thread {
                    try {
                        Looper.prepare()
                        val cmd_array = mCmdHandler.readyTXCmd(
                            0xD1.toByte(), Setting_Truck)
                        SendCmd(cmd_array)
                        wait_process(10000)
                        Looper.myLooper()!!.quitSafely()
                        Looper.loop()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        finish()
                    }
                }.start()
            }
            // "ok" is returned right away for every type, before any worker thread has finished.
            request.responseValue["data"] = "ok"
            request.finish()
        })
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("changeHome") { request ->
            val type = "" + request.receiveValue["open"]
            // Only "open" gets the activity name back; any other value finishes the request with
            // no data.
            if(type=="open"){
                request.responseValue["data"] = "Activity_Tire_Position_Setting"
            }
            request.finish()
        })
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("setLanguages") { request ->
            // Resolves each requested string resource name to its localized text
            val names = (request.receiveValue["name"] as ArrayList<*>)
            val strings: MutableMap<String, String> = mutableMapOf()
            names.map {
                // An unknown name resolves to id 0, and getString then throws
                // Resources.NotFoundException.
                val resid = resources.getIdentifier(
                    it.toString(),
                    "string",packageName)

                strings[it.toString()] = getString(resid)
            }
            request.responseValue["data"] = strings
            request.finish()
        })
    }

    override fun rx(command: String) {
        Log.e("Command_rx", command)
        // JSONObject.quote turns the command into an escaped JavaScript string literal, so quotes
        // or backslashes in it cannot break the script.
        GlitterActivity.instance().webRoot.evaluateJavascript("glitter.rx_HT430(${JSONObject.quote(command)});", null)
    }

    override fun tx(command: String) {

    }

    override fun times(time: String) {

    }

    override fun text(text: String) {

    }
    /**
     * Example: "AA 01 02" becomes "AA0102", filling data indices 0 to 2 with 0xAA, 0x01 and 0x02.
     * An odd trailing hex character is ignored.
     */
    fun send_Command(tx: String){
        val hex = tx.replace(" ", "")
        val cmd = Cmd()
        Log.e("RawData_PageFragment", hex.length.toString())

        for (i in 0 until hex.length / 2) {

            cmd.setdata(i, hex.substring(i * 2, i * 2 + 2).toInt(16).toByte())
        }
        cmd.ReadyCmd()
        Activity_HomeScreen.getInstance!!.msgShow("---TX:" + FormatConvert.StringToByteMsg(FormatConvert.ByteToStringbyte(cmd.getdata())) + ","
            , FormatConvert.DisplayTime() + "---test")
        // In demo mode the command is only shown in the home-screen log, not written.
        if (PublicBeans.demo)
            return
        Activity_HomeScreen.getInstance!!.write(cmd.getdata(), false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending command-handler messages and undoes the registration made in init_ifilter.
        mCmdHandler.removeCallbacksAndMessages(null)
        unregisterReceiver(mReceiverCmd)
    }

    private fun init_ifilter() {
        val ifilter = IntentFilter()
        ifilter.addAction("android.intent.action.receive_fail")
        ifilter.addAction("android.intent.action.receive_cmd")
        ifilter.addAction("android.intent.action.com.success")
        ifilter.addAction("id_check")
        mReceiverCmd = ReceiverCmd()
        // Not exported, so only broadcasts from this app's own process reach ReceiverCmd.
        ContextCompat.registerReceiver(this, mReceiverCmd, ifilter, ContextCompat.RECEIVER_NOT_EXPORTED)

    }

    private fun SendCmd(cmd: ByteArray) {
        // Hands the frame to whichever component listens for "Cmd Setting". Replies come back as
        // the actions registered in init_ifilter.
        val intent = Intent("Cmd Setting")
        intent.putExtra("Cmd", cmd)
        sendBroadcast(intent)
    }

    /**
     * Blocks the calling thread until ReceiverCmd counts down or the timeout passes. Both outcomes
     * return the same way, so the caller cannot tell them apart.
     */
    private fun wait_process(time: Int) {
        mWait = CountDownLatch(1)
        try {
            mWait!!.await(time.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun Check_ID() {
        // Runs on its own thread because wait_process can block for up to 10 s. Its looper is quit
        // after the wait, so Looper.loop() returns and the thread ends.
        Thread {
            try {
                Looper.prepare()
                val cmd_array = mCmdHandler.readyTXCmd(
                    0xAB.toByte(), Setting_Truck)
                SendCmd(cmd_array)
                wait_process(10000)
                // Unlocks the screen orientation once the read has been confirmed or has timed
                // out.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                Looper.myLooper()!!.quitSafely()
                Looper.loop()
            } catch (e: Exception) {
                e.printStackTrace()
                finish()
            }
        }.start()

    }

    /**
     * Starts from the 0xAA frame for this truck and overwrites bytes 3 to 6 with the four
     * positions. ReadyCmd runs again after these edits so the frame is finalised with the new
     * values. Each Int keeps only its low 8 bits, so 255 is sent as 0xFF.
     */
    @JavascriptInterface
    fun onClickAgree(tire1: Int, tire2: Int, tire3: Int, tire4: Int)  {
        val cmd_array = mCmdHandler.readyTXCmd(
            0xAA.toByte(), Setting_Truck)
        val cmd = Cmd(cmd_array)

        cmd.setdata(3, tire1.toByte())
        cmd.setdata(4, tire2.toByte())
        cmd.setdata(5, tire3.toByte())
        cmd.setdata(6, tire4.toByte())
        cmd.ReadyCmd()
        val intent = Intent("Cmd Setting")
        intent.putExtra("Cmd", cmd.getdata())
        sendBroadcast(intent)
    }
    /**
     * Dispatches on the broadcast action, then on byte 1 of the attached frame, which identifies
     * the command.
     */
    inner class ReceiverCmd : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var cmd: Cmd
            val bundle = intent.extras
            when (intent.action) {
                "android.intent.action.receive_cmd" -> {
                    val cmd_array_r = bundle!!.getByteArray("RX_Cmd_Process")
                    cmd = Cmd(cmd_array_r)
                    if (cmd.getdatabyte(1) == 0xBB.toByte()) {
                        Log.e("ACTION_RECEIVE_READ", "cmd")

                    }
                    // A received 0xBA frame is answered by changing byte 1 to 0xC1, finalising it
                    // again and sending it back through "Cmd Setting".
                    if (cmd.getdatabyte(1) == 0xBA.toByte()) {
                        cmd.setdata(1, 0xC1.toByte())
                        cmd.ReadyCmd()
                        val intent = Intent("Cmd Setting")
                        intent.putExtra("Cmd", cmd.getdata())
                        sendBroadcast(intent)
                        Log.e("ACTION_RECEIVE_SET", "cmd")
                    }
                }
                "position_check" -> {
                }
                "android.intent.action.com.success" -> {
                    val cmd_array_c = bundle!!.getByteArray("RX_Cmd_Process")
                    cmd = Cmd(cmd_array_c)
                    if (cmd.getdatabyte(1) == 0xBB.toByte()) {
                        Log.e("ACTION_RECEIVE_READ", "success")
                        // Releases the worker thread blocked in wait_process. The null check
                        // covers a success that arrives before any wait has started.
                        if (mWait != null) {
                            mWait!!.countDown()
                        }
                    } else if (cmd.getdatabyte(1) == 0xBA.toByte()) {
                        Log.e("ACTION_RECEIVE_SET", "success")

                    }
                    return
                }
                "android.intent.action.receive_fail" -> {
                    val cmd_array_t = bundle!!.getByteArray("TX_Cmd_Process")
                    cmd = Cmd(cmd_array_t)
                    // A failed 0xAB read, the command sent by Check_ID, closes the activity. A
                    // failed 0xAA position write is only logged.
                    if (cmd.getdatabyte(1) == 0xAB.toByte()) {
                        Log.e("ACTION_RECEIVE_READ", "false")
                        finish()
                    } else if (cmd.getdatabyte(1) == 0xAA.toByte()) {
                        Log.e("ACTION_RECEIVE_SET", "false")
                    }
                }
            }
        }
    }
}
