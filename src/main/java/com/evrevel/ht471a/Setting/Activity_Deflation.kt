/*
 * Lets the user pick one tire position on a truck and send a learn-by-deflation command for it to
 * the tire device. On create, a blocking progress dialog appears and a worker thread broadcasts an
 * ID-read command. The thread then waits up to ten seconds on a latch, which ReceiverCmd releases
 * when a matching success frame arrives, and fills the position buttons with tire IDs. Commands
 * leave as "Cmd Setting" broadcasts, and replies return through ReceiverCmd, which echoes,
 * releases the latch, or shows result dialogs. Setting_Tire carries the chosen position between
 * the click handlers and the receiver.
 */
package com.evrevel.ht471a.Setting

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.R
import com.evrevel.ht471a.SettingDialog
import com.evrevel.ht471a.Truck_App
import com.evrevel.languagesetting.ClassEvent
import com.evrevel.languagesetting.OrangeLanguage
import com.evrevel.languagesetting.util.ViewUtil
import com.evrevel.languagesetting.widget.AppButton
import com.evrevel.orange_tpms_library.FormatConvert
import com.evrevel.orange_tpms_library.HT430BLE.Cmd
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Views are looked up once in onCreate and onTouch, and every later method dereferences them with
 * !!, so they must not be used before onCreate finishes.
 */
class Activity_Deflation : AppCompatActivity() {
    private var mToolbar: Toolbar? = null

    private val TAG = "Activity_Deflation"

    /**
     * Tire table for the chosen truck, taken from the application; init_tire reads entries 1 to 16
     * of its Tire array.
     */
    private var Truck: Truck_Info? = null

    private var mImage: ImageView? = null

    private var enter: RelativeLayout? = null

    private var appButton: AppButton? = null

    private var mDialog: SettingDialog? = null

    private var mCmdHandler: CmdSequenceHandler? = null

    private var mRunnable: Runnable? = null

    private var mReceiverCmd: ReceiverCmd? = null

    private var mProgress: ProgressDialog? = null

    /**
     * A new latch is made for each wait_process call; the receiver counts it down on a success
     * frame whose byte 1 is -31, and does nothing if it is still null.
     */
    private var mWait: CountDownLatch? = null

    /**
     * Zero means no position is selected: onClickAgree returns early on it, onClickSelect sets it
     * and the id_check broadcast clears it back to zero.
     */
    private var Setting_Tire: Int = 0

    /**
     * Truck number from the "Truck" intent extra, narrowed to a byte; it goes into every outgoing
     * command, and value 1 changes both the layout and the tire index mapping.
     */
    private var Setting_Truck: Byte = 0


    /**
     * Size 17 lets indexes 1 to 16 match the position numbers; slot 0 is never assigned and stays
     * null, so loops must start at 1.
     */
    private val TireToggle = arrayOfNulls<RelativeLayout>(17)

    private val TireToggleText = arrayOfNulls<TextView>(17)

    /**
     * Compared with Configuration.orientation, where Android uses 1 for portrait and 2 for
     * landscape.
     */
    val PORTRAIT = 1
    val LANDSCAPE =2

    var ScreenConfiguration = 0

    /**
     * Drawable for an unselected position; it stays 0 when the orientation matches neither
     * constant.
     */
    private var tire_background_id= 0

    private var tire_select_id = 0

    /**
     * Kept so the worker thread in Check_ID can unlock orientation on this activity.
     */
    var activity: Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrangeLanguage.LoadLanguage(this)
        setContentView(R.layout.activity_deflation)
        // Locking keeps rotation from recreating the activity while the sync thread runs; Check_ID
        // unlocks it when the wait ends.
        requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_LOCKED
        ScreenConfiguration= resources.configuration.orientation
        if(ScreenConfiguration==PORTRAIT){
            tire_background_id = R.drawable.portrait_btn_017_n
            tire_select_id = R.drawable.portrait_btn_023
        }
        else if(ScreenConfiguration==LANDSCAPE){
            tire_background_id = R.drawable.landscape_btn_017_n
            tire_select_id = R.drawable.landscape_btn_023
        }
        // Registration comes before the post so this activity gets its own ClassEvent; with
        // ThreadMode.MAIN and a post from the main thread, EventBus calls onStringEvent at once
        // and the views are relabelled in the loaded language.
        EventBus.getDefault().register(this)
        val event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)

        SetWindows()
        mToolbar = findViewById<View>(R.id.deflation_setting) as Toolbar
        mToolbar!!.setTitle(R.string.learn_by_deflation)
        setSupportActionBar(mToolbar)
        mToolbar!!.setNavigationIcon(R.drawable.portrait_tab_006)
        mToolbar!!.setNavigationOnClickListener(View.OnClickListener { finish() })

        //Get Truck
        Setting_Truck = intent.extras!!.getInt("Truck").toByte()
        // The intent must carry "Truck"; extras!! throws if no extras are present.
        Truck = (application as Truck_App).getTruck(Setting_Truck.toInt())




        TireToggleText[1] = findViewById<View>(R.id.position1_text) as TextView
        TireToggleText[2] = findViewById<View>(R.id.position2_text) as TextView
        TireToggleText[3] = findViewById<View>(R.id.position3_text) as TextView
        TireToggleText[4] = findViewById<View>(R.id.position4_text) as TextView
        TireToggleText[5] = findViewById<View>(R.id.position5_text) as TextView
        TireToggleText[6] = findViewById<View>(R.id.position6_text) as TextView
        TireToggleText[7] = findViewById<View>(R.id.position7_text) as TextView
        TireToggleText[8] = findViewById<View>(R.id.position8_text) as TextView
        TireToggleText[9] = findViewById<View>(R.id.position9_text) as TextView
        TireToggleText[10] = findViewById<View>(R.id.position10_text) as TextView
        TireToggleText[11] = findViewById<View>(R.id.position11_text) as TextView
        TireToggleText[12] = findViewById<View>(R.id.position12_text) as TextView
        TireToggleText[13] = findViewById<View>(R.id.position13_text) as TextView
        TireToggleText[14] = findViewById<View>(R.id.position14_text) as TextView
        TireToggleText[15] = findViewById<View>(R.id.position15_text) as TextView
        TireToggleText[16] = findViewById<View>(R.id.position16_text) as TextView
        TireToggle[1] = findViewById<View>(R.id.position1) as RelativeLayout
        TireToggle[2] = findViewById<View>(R.id.position2) as RelativeLayout
        TireToggle[3] = findViewById<View>(R.id.position3) as RelativeLayout
        TireToggle[4] = findViewById<View>(R.id.position4) as RelativeLayout
        TireToggle[5] = findViewById<View>(R.id.position5) as RelativeLayout
        TireToggle[6] = findViewById<View>(R.id.position6) as RelativeLayout
        TireToggle[7] = findViewById<View>(R.id.position7) as RelativeLayout
        TireToggle[8] = findViewById<View>(R.id.position8) as RelativeLayout
        TireToggle[9] = findViewById<View>(R.id.position9) as RelativeLayout
        TireToggle[10] = findViewById<View>(R.id.position10) as RelativeLayout
        TireToggle[11] = findViewById<View>(R.id.position11) as RelativeLayout
        TireToggle[12] = findViewById<View>(R.id.position12) as RelativeLayout
        TireToggle[13] = findViewById<View>(R.id.position13) as RelativeLayout
        TireToggle[14] = findViewById<View>(R.id.position14) as RelativeLayout
        TireToggle[15] = findViewById<View>(R.id.position15) as RelativeLayout
        TireToggle[16] = findViewById<View>(R.id.position16) as RelativeLayout
        // Truck 1 hides positions 2 and 3, which matches the i - 2 index shift in onClickSelect.
        if (intent.extras!!.getInt("Truck") == 1) {
            TireToggle[2]!!.visibility = View.INVISIBLE
            TireToggle[3]!!.visibility = View.INVISIBLE
        }

        // The handler must exist before Sync_Process, because Check_ID builds its command with it.
        mCmdHandler = CmdSequenceHandler(this)

        // The receiver is registered before the sync starts, so the success reply that releases
        // the latch cannot arrive unheard.
        init_ifilter()
        mDialog = SettingDialog(this)

        Sync_Process()

        onTouch()

    }

    /**
     * While a finger is down or moving on either view, the image is drawn at saturation 3, then
     * restored to 1 on up or cancel; returning false lets the touch go on to normal click
     * handling.
     */
    private fun onTouch() {
        enter = findViewById<View>(R.id.enter) as RelativeLayout
        mImage = findViewById<View>(R.id.imageView4) as ImageView
        appButton = findViewById<View>(R.id.appButton) as AppButton
        var views = arrayOf<View?>(enter, appButton)
        for (view in views) {
            view!!.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN) {
                    Log.e("ACTION_MOVE", "" + event.action)
                    val matrix = ColorMatrix()
                    matrix.setSaturation(3F) //飽和度
                    val filter = ColorMatrixColorFilter(matrix)
                    mImage!!.setColorFilter(filter)
                }
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    val matrix = ColorMatrix()
                    matrix.setSaturation(1F) //恢復
                    val filter = ColorMatrixColorFilter(matrix)
                    mImage!!.setColorFilter(filter)
                }
                false
            }
        }
    }

    /**
     * Hides the navigation bar in sticky immersive mode on API 21 and above; onWindowFocusChanged
     * reapplies it each time the window regains focus, for example after a dialog closes.
     */
    private fun SetWindows() {
        //for android 5.0
        if (Build.VERSION.SDK_INT >= 21) {
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = option
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) SetWindows()
    }

    /**
     * Clears the handler's pending messages and unregisters the receiver that init_ifilter
     * registered; mCmdHandler!! assumes onCreate got as far as creating it.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mCmdHandler!!.removeCallbacksAndMessages(null)
        unregisterReceiver(mReceiverCmd)
    }

    /**
     * Walks the content view and updates its text to the current language on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(event: ClassEvent) {
        Log.d("test", "LangeChangeActivity got message:" + event)
        ViewUtil.updateViewLanguage(findViewById(android.R.id.content))
    }

    /** Initialize the contents of the Activity's standard options menu.  */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_home_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Hides the settings item from the shared home-screen menu; returning true still shows the
     * menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.action_settings)
        item.isVisible = false
        return true
    }

    /** This hook is called whenever an item in your options menu is selected.  */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        // Opens the home screen and finishes this activity so it is not left on the back stack.
        if (id == R.id.action_home_screen) {
            startActivity(Intent(this@Activity_Deflation, Activity_HomeScreen::class.java))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts to the UI thread because it is called from the Check_ID worker thread and from the
     * receiver. Only enabled tires are made visible and reset to the unselected drawable; disabled
     * positions keep their current state.
     */
    private fun init_tire() {
        runOnUiThread {
            for (i in 1..16) {
                if (Truck!!.Tire[i].enable) {
                    TireToggle[i]!!.visibility = View.VISIBLE
                    TireToggle[i]!!.setBackgroundResource(tire_background_id)
                    TireToggleText[i]!!.text = TextArray(FormatConvert.ByteToStringbyte(Truck!!.Tire[i].Tire_ID))
                }
            }
        }
    }

    /**
     * The worker thread broadcasts command code -47 for this truck, then blocks for up to 10000
     * ms. wait_process returns the same way on release or timeout, so the dialog is dismissed and
     * init_tire runs in both cases. Any exception shows a toast and finishes the activity.
     */
    private fun Check_ID() {
        val thread = object : Thread() {
            override fun run() {
                try {
                    val intent = Intent("Cmd Setting")
                    val tempCmd = mCmdHandler!!.readyTXCmd((-47).toByte(), Setting_Truck)
                    intent.putExtra("Cmd", tempCmd)
                    sendBroadcast(intent)
                    wait_process(10000)
                    if (mProgress != null) {
                        if (mProgress!!.isShowing) mProgress!!.dismiss()
                    }
                    activity.requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    init_tire()

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    if (mProgress != null) {
                        if (mProgress!!.isShowing) mProgress!!.dismiss()
                    }
                    runOnUiThread { Toast.makeText(this@Activity_Deflation,"Error,Try again",Toast.LENGTH_LONG).show() }
                    finish()
                    Log.d(TAG, "Sync_Process Failed")
                }
            }
        }
        thread.start()
    }

    /**
     * The dialog cannot be cancelled and must be showing before Check_ID starts, since only that
     * thread dismisses it.
     */
    private fun Sync_Process() {
        mProgress = ProgressDialog(this, R.style.ProcessDialog)
        mProgress!!.setMessage(getString(R.string.syncing))
        mProgress!!.isIndeterminate = true
        mProgress!!.setCancelable(false)
        mProgress!!.show()
        Check_ID()
    }

    /**
     * Splits the first six characters into two lines of three, for example "ABCDEF" becomes
     * "ABC\nDEF"; a string shorter than six characters throws.
     */
    private fun TextArray(data: String): String {
        var seq = StringBuffer()
        seq = seq.append(data, 0, 3).append("\n").append(data, 3, 6)
        return seq.toString()
    }

    /**
     * Called from the layout when a position is tapped. It resets every other position to the
     * unselected drawable, then highlights the tapped one. For truck 1, positions 2 and 3 are
     * hidden, so position 4 maps to Setting_Tire 2 while position 1 stays 1; other trucks use the
     * position number unchanged.
     */
    fun onClickSelect(v: View) {
        for (i in 1..16) {
            if (TireToggle[i]!!.id == v.id) {
                if (Setting_Truck.toInt() == 1 && i != 1) Setting_Tire = i - 2
                else
                    Setting_Tire = i
            } else {
                TireToggle[i]!!.setBackgroundResource(tire_background_id)
            }
        }
        findViewById<View>(v.id).setBackgroundResource(tire_select_id)
    }

    /**
     * Shows the process dialog, then sends command code -95 with the tire value in data byte 3:
     * for truck 1 the value is Setting_Tire itself, otherwise Setting_Tire + 14, so position 5
     * sends 19.
     */
    fun onClickAgree(v: View) {
        // No position is chosen yet, so there is no tire to learn.
        if (Setting_Tire == 0) return
        mDialog!!.ShowProcessDialog(59)

        val cmd = Cmd(mCmdHandler!!.readyTXCmd((-95).toByte(), Setting_Truck))
        if (Setting_Truck.toInt() == 1) cmd.setdata(3, (Setting_Tire).toByte())
        else
            cmd.setdata(3, (Setting_Tire + 14).toByte())
        // ReadyCmd runs after the data byte changes and before getdata is read, the same order the
        // receiver uses when it edits a frame.
        cmd.ReadyCmd()
        val intent = Intent("Cmd Setting")
        intent.putExtra("Cmd", cmd.getdata())
        sendBroadcast(intent)

    }


    private fun init_ifilter() {
        val filter = IntentFilter()
        filter.addAction("android.intent.action.receive_fail")
        filter.addAction("android.intent.action.receive_cmd")
        filter.addAction("android.intent.action.com.success")
        filter.addAction("id_check")
        mReceiverCmd = ReceiverCmd()
        // Registered as not exported, so other apps cannot deliver these four actions to it.
        ContextCompat.registerReceiver(this, mReceiverCmd, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Byte 1 of each incoming frame decides the reaction, and frames with any other code are
     * ignored. Every branch uses bundle!!, so each action must arrive with extras.
     */
    inner class ReceiverCmd : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val frame: ByteArray?
            val bundle = intent.extras
            when (intent.action) {
                "android.intent.action.receive_fail" -> {
                    // A failed -47 means the ID read did not complete, so the screen closes. A
                    // failed -95 only shows the failure dialog and keeps the selection.
                    frame = bundle!!.getByteArray("TX_Cmd_Process")
                    val cmd = Cmd(frame)
                    if (cmd.getdatabyte(1) == (-47).toByte()) {
                        Toast.makeText(this@Activity_Deflation,"Error,Try again",Toast.LENGTH_LONG).show()
                        finish()
                    }
                    else if (cmd.getdatabyte(1) == (-95).toByte()) {
                        mDialog!!.ShowFailureDialog()
                    }
                }
                "android.intent.action.receive_cmd" -> {

                    frame = bundle!!.getByteArray("RX_Cmd_Process")
                    val cmd = Cmd(frame)
                    // A -79 frame is sent back with byte 1 changed to -63, re-prepared with
                    // ReadyCmd.
                    if (cmd.getdatabyte(1) == (-79).toByte()) {
                        cmd.setdata(1, (-63).toByte())
                        cmd.ReadyCmd()
                        val intent1 = Intent("Cmd Setting")
                        intent1.putExtra("Cmd", cmd.getdata())
                        sendBroadcast(intent1)
                    }
                }
                "android.intent.action.com.success" -> {
                    frame = bundle!!.getByteArray("RX_Cmd_Process")
                    val cmd = Cmd(frame)
                    // A -31 success releases the Check_ID thread early instead of letting it wait
                    // the full timeout.
                    if (cmd.getdatabyte(1) == (-31).toByte()) {
                        if (mWait != null) mWait!!.countDown()
                    }

                    else if (cmd.getdatabyte(1) == (-79).toByte()) {
                        mDialog!!.ShowCompleteDialog()
                    }
                }
                "id_check" -> {
                    frame = bundle!!.getByteArray("Truck_Notice")
                    val cmd = Cmd(frame)
                    // Refreshes the tire IDs and clears the selection, so the user must tap a
                    // position again before the next learn.
                    if (cmd.getdatabyte(1) == (-79).toByte()) {
                        init_tire()
                        Setting_Tire = 0
                    }
                }
            }
        }
    }

    /**
     * Each call replaces mWait with a fresh single-count latch. The await returns on countdown, on
     * timeout, or on interrupt, which is only logged, so callers cannot tell these cases apart.
     */
    private fun wait_process(Talk_Latency: Int) {
        mWait = CountDownLatch(1)
        try {
            mWait!!.await(Talk_Latency.toLong(), TimeUnit.MILLISECONDS)
        } catch (ie: InterruptedException) {
            ie.printStackTrace()
        }

    }

    companion object {
        const val ID_LENGTH = "id_length"
    }
}
