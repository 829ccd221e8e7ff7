/*
 * Hosts a web-based receiver-settings page: it launches GlitterActivity on local asset content and
 * registers named JavaScript interfaces that the page calls to close, return home, send HT430
 * commands, record outcomes and fetch localized strings. Commands from the page leave through
 * PublicBeans.send_Command or, for the set-tire case, through onClickAgree, which builds a frame
 * with CmdSequenceHandler and broadcasts it as "Cmd Setting". Replies reach the page through rx,
 * which pushes each message into the web view. ReceiverCmd also reacts to broadcast frames,
 * choosing a branch by the frame's second byte. The receiver is registered in onCreate and
 * unregistered in onDestroy.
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
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.quavalio.glitter.GlitterActivity
import com.quavalio.glitter.JavaScriptInterFace
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.MysqDatabase
import com.evrevel.ht471a.PublicBeans
import com.evrevel.ht471a.R
import com.evrevel.ht471a.callback.C_Command
import com.evrevel.orange_tpms_library.FormatConvert
import com.evrevel.orange_tpms_library.HT430BLE.Cmd
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info

import org.json.JSONObject

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Activity_Rx_Setting : AppCompatActivity(), C_Command {
    private lateinit var Rx_Setting: WebView
    /**
     * Released by ReceiverCmd when a success frame with second byte 0xbb arrives; it stays null
     * until a wait starts, so the receiver checks it first.
     */
    private var mWait: CountDownLatch? = null
    private var mCmdHandler: CmdSequenceHandler? = null
    private var mReceiverCmd: ReceiverCmd? = null
    private var Truck: Truck_Info? = null
    /**
     * Truck index from the "Truck" extra, narrowed to a byte and passed to readyTXCmd; an extra of
     * 300 becomes 44, because toByte keeps only the low 8 bits.
     */
    private var Setting_Truck = 0.toByte()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rx_setting)

        Rx_Setting=findViewById(R.id.rx_setting_view)
        val bundle = intent.extras
        // bundle!! throws if the activity starts without extras; a missing "Truck" key yields
        // getInt's default of 0.
        Setting_Truck = bundle!!.getInt("Truck").toByte()
        // Sets this activity as the C_Command held by Activity_HomeScreen, whose rx forwards
        // messages to the page.
        Activity_HomeScreen.command = this
        mCmdHandler = CmdSequenceHandler(this)
        init_ifilter()


        GlitterActivity.setUp("file:///android_asset/appData", appData = "appData")
        startActivity(Intent(this, GlitterActivity::class.java))

        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("closeApp") {
            // Posted to the main looper so that finishing activities happens on the UI thread,
            // whatever thread delivers the callback.
            handler.post{
                GlitterActivity.instance().finish()
                finish()
            }
        })
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("goMenuApp") {
            handler.post{
                GlitterActivity.instance().finish()
                startActivity(
                    Intent(
                        this@Activity_Rx_Setting,
                        Activity_HomeScreen::class.java
                    )
                )
                finish()
            }

        })
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("getTx"){
            // A missing key becomes the text "null", so no branch below matches and the page still
            // receives "ok".
            val type =  it.receiveValue["type"] .toString()
            val txData =it.receiveValue["txData"] .toString()
            Log.e("message",type +","+ txData)
            if (type=="讀取輪軸"){  PublicBeans.send_Command("53 AB 02 FF FF FF FF FF FF 0A") }
            // For "設定輪軸", a txData of "0A0B0C0D" parses to 10, 11, 12, 13; a string shorter than
            // eight characters, or one with non-hex digits, throws before anything is sent.
            if (type=="設定輪軸"){
                // txData holds four hex-encoded tire bytes
                val tire1 = txData.substring(0,2).toInt(16)
                val tire2 = txData.substring(2,4).toInt(16)
                val tire3 = txData.substring(4,6).toInt(16)
                val tire4 = txData.substring(6,8).toInt(16)
                // These values go into bytes 3 to 6 of the set command.
                onClickAgree(tire1,tire2,tire3,tire4)
            }
            // Both serial-number types forward txData unchanged, so the page has to supply the
            // whole frame text.
            if (type=="讀取序列號"){
                PublicBeans.send_Command(txData)
            }
            if (type=="設定序列號"){
                PublicBeans.send_Command(txData)
            }
            // "ok" only confirms that the call was handled, for every type including unknown ones;
            // device replies arrive separately through rx.
            it.responseValue["data"] = "ok"
            it.finish()
        })

        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("command_finish") {

            val finish = it.receiveValue["finish"].toString()
            // updateResult is set for any outcome; only the exact, case-sensitive values "success"
            // and "Fail" are stored, and any other value is just echoed back.
            Activity_HomeScreen.getInstance!!.updateResult = true
            it.responseValue["data"]=finish
            if (finish=="success") {
                MysqDatabase.InsertMemory_Command(PublicBeans.command_Memory(), "success",true)
            }
            if (finish=="Fail") {
                MysqDatabase.InsertMemory_Command(PublicBeans.command_Memory(), "fail",true)
            }
            it.finish()
        })

        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("changeHome") {
            val open =  it.receiveValue["open"].toString()
            if(open=="open"){
                // The class name is returned only when open equals "open"; otherwise the response
                // carries no data key.
                it.responseValue["data"]="Activity_Rx_Setting"
            }
            it.finish()
        })

        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("setLanguages") {
            // The cast throws if "name" is not an ArrayList. Each entry is looked up as a string
            // resource, so ["app_name"] returns {"app_name": its text}; getIdentifier gives 0 for
            // an unknown name, and getString then throws.
            val langs = it.receiveValue["name"] as ArrayList<*>
            val datas = mutableMapOf<String, String>()
            langs.map  {
                val i = resources.getIdentifier(it.toString(),"string",this.packageName)
                datas[it.toString()]=resources.getString(i)
            }

            it.responseValue["data"] = datas
            it.finish()
        })

    }

    var activity: Activity = this
    var handler = Handler(Looper.getMainLooper())

    override fun rx(message: String) {
        Log.e("Command_rx", message)
        // JSONObject.quote wraps the message in double quotes and escapes quotes, backslashes and
        // control characters, so a"b arrives as the literal "a\"b".
        GlitterActivity.instance().webRoot.evaluateJavascript("glitter.rx_HT430(${JSONObject.quote(message)});",null)
    }

    override fun tx(data: String) {

    }

    override fun text(content: String) {

    }

    override fun times(time: String) {

    }




    /**
     * Spaces are removed and each pair of hex digits becomes one byte in order, so "53 AB 02"
     * fills bytes 0 to 2 with 0x53, 0xAB, 0x02; with an odd length the last digit is dropped by
     * the integer division.
     */
    fun send_Command(tx: String) {
        val Tx_Command = tx.replace(" ", "")
        val mCmd = Cmd()

        Log.e("RawData_PageFragment", Tx_Command.length.toString() + "")
        for (i in 0 until Tx_Command.length / 2) {
            mCmd.setdata(
                i,
                Tx_Command.substring(i * 2, (i + 1) * 2).toInt(16).toByte()
            )
        }

        // ReadyCmd runs after every byte is set; demo mode stops here, so nothing is shown or
        // written.
        mCmd.ReadyCmd()
        if (PublicBeans.demo) return
        val msg_Send: String = FormatConvert.ByteToStringbyte(
            mCmd.getdata()
        )
        Activity_HomeScreen.getInstance!!.msgShow(
            "---TX:" + FormatConvert.StringToByteMsg(msg_Send) + ",",
            FormatConvert.DisplayTime() + "---" + "test"
        )
        Activity_HomeScreen.getInstance!!.write(mCmd.getdata(), false)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pending messages on mCmdHandler are dropped so none run after the activity is gone; the
        // unregister matches the registration in init_ifilter.
        mCmdHandler!!.removeCallbacksAndMessages(null)
        unregisterReceiver(mReceiverCmd)
    }


    inner class ReceiverCmd : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val frame: ByteArray?
            val extras: Bundle? = intent.extras
            val cmd: Cmd
            // Dispatches first on the broadcast action, then on byte 1 of the frame carried in the
            // extras.
            when (intent.action) {
                "android.intent.action.receive_fail" -> {
                    frame = extras!!.getByteArray("TX_Cmd_Process")
                    cmd = Cmd(frame)
                    // A failed 0xab exchange closes this screen; a failed 0xaa exchange is only
                    // logged.
                    if (cmd.getdatabyte(1) == 0xab.toByte()) {
                        Log.e("ACTION_RECEIVE_READ", "false")
                        finish()
                    } else if (cmd.getdatabyte(1) == 0xaa.toByte()) {
                        Log.e("ACTION_RECEIVE_SET", "false")
                    }
                }
                "android.intent.action.receive_cmd" -> {
                    frame = extras!!.getByteArray("RX_Cmd_Process")
                    cmd = Cmd(frame)
                    if (cmd.getdatabyte(1) == 0xbb.toByte()) {
                        Log.e("ACTION_RECEIVE_READ", "cmd")
                    }
                    // The reply frame is reused: byte 1 becomes 0xc1 before ReadyCmd recomputes
                    // the frame, and the result is broadcast back as "Cmd Setting".
                    if (cmd.getdatabyte(1) == 0xba.toByte()) {
                        cmd.setdata(1, 0xc1.toByte())
                        cmd.ReadyCmd()
                        val intents = Intent("Cmd Setting")
                        intents.setPackage(packageName)
                        intents.putExtra("Cmd", cmd.getdata())
                        sendBroadcast(intents)
                        Log.e("ACTION_RECEIVE_SET", "cmd")
                    }
                }
                "position_check" -> {
                }
                "android.intent.action.com.success" -> {
                    frame = extras!!.getByteArray("RX_Cmd_Process")
                    cmd = Cmd(frame)
                    if (cmd.getdatabyte(1) == 0xbb.toByte()) {
                        Log.e("ACTION_RECEIVE_READ", "success")
                        if (mWait != null) mWait!!.countDown()
                    } else if (cmd.getdatabyte(1) == 0xba.toByte()) {
                        Log.e("ACTION_RECEIVE_SET", "success")
                    }
                }
            }
        }
    }

    private fun init_ifilter() {
        val ifilter = IntentFilter()
        ifilter.addAction("android.intent.action.receive_fail")
        ifilter.addAction("android.intent.action.receive_cmd")
        ifilter.addAction("android.intent.action.com.success")
        ifilter.addAction("id_check")
        mReceiverCmd = ReceiverCmd()
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver(this, mReceiverCmd, ifilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun SendCmd(cmd: ByteArray) {
        val intents = Intent("Cmd Setting")
        intents.setPackage(packageName)
        intents.putExtra("Cmd", cmd)
        sendBroadcast(intents)
    }




    private fun wait_process(time: Int) {
        mWait = CountDownLatch(1)
        try {
            mWait!!.await(time.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun Check_ID() {
        val mCheck = Thread {
            try {
                Looper.prepare()
                SendCmd(mCmdHandler!!.readyTXCmd(0xab.toByte(), Setting_Truck))
                wait_process(10000)
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                Looper.myLooper()!!.quitSafely()
                Looper.loop()
            } catch (e: Exception) {
                e.printStackTrace()
                finish()
            }
        }
        mCheck.start()
    }

    @JavascriptInterface
    fun onClickAgree(tire1:Int,tire2:Int,tire3:Int,tire4:Int) {
        // The read command 0xaa is taken as the template, and ReadyCmd runs only after bytes 3 to
        // 6 are set, so it covers the tire values.
        val cmd = Cmd(mCmdHandler!!.readyTXCmd(0xaa.toByte(), Setting_Truck))
        // toByte keeps the low 8 bits, so 255 is stored as -1 (0xFF); values parsed from two hex
        // digits stay within 0 to 255.
        cmd.setdata(3,tire1.toByte())
        cmd.setdata(4,tire2.toByte())
        cmd.setdata(5,tire3.toByte())
        cmd.setdata(6,tire4.toByte())
        cmd.ReadyCmd()
        // setPackage limits the "Cmd Setting" broadcast to receivers in this app.
        val intents = Intent("Cmd Setting")
        intents.setPackage(packageName)
        intents.putExtra("Cmd", cmd.getdata())
        sendBroadcast(intents)
    }



}
