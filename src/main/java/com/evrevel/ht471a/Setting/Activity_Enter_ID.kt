/*
 * Lets the user assign a typed sensor ID to one tire position of the selected truck, and sends it
 * to the device over in-app broadcasts. On creation a blocking progress dialog stays up while a
 * worker thread broadcasts a sync command and waits up to ten seconds on a latch. ReceiverCmd
 * releases that latch when the matching success reply arrives, and the enabled positions are then
 * drawn with their current IDs. Tapping a position records it in Setting_Tire, the Enter button
 * opens Activity_ID_Keyboard, and onActivityResult packs the position and three ID bytes into a
 * command. ReceiverCmd turns later success, failure and notice broadcasts into dialogs, toasts and
 * a redraw.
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
import android.os.Looper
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
import com.evrevel.ht471a.PublicBeans
import com.evrevel.ht471a.R
import com.evrevel.ht471a.SettingDialog
import com.evrevel.ht471a.Truck_App
import com.evrevel.languagesetting.ClassEvent
import com.evrevel.languagesetting.OrangeLanguage
import com.evrevel.languagesetting.util.ViewUtil
import com.evrevel.orange_tpms_library.FormatConvert
import com.evrevel.orange_tpms_library.HT430BLE.Cmd
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Activity_Enter_ID : AppCompatActivity() {

    val PORTRAIT = 1
    val LANDSCAPE = 2
    private val TAG = "Activity_Enter_ID"
    private var mToolbar: Toolbar? = null
    private var mApp: Truck_App? = null
    private var Truck: Truck_Info? = null
    /**
     * Truck number from the "Truck" extra, narrowed to a byte because it is placed into every
     * command built by readyTXCmd and compared with 1 to choose the layout.
     */
    private var Setting_Truck: Byte = 0
    /**
     * Selected position sent in byte 3 of the set-ID command; 0 means nothing is selected, and
     * onClickAgree will not open the keyboard until it is nonzero.
     */
    private var Setting_Tire: Int = 0
    private var mCmdHandler: CmdSequenceHandler? = null
    private var mReceiverCmd: ReceiverCmd? = null
    /**
     * Shared between the Check_ID worker thread, which awaits it, and ReceiverCmd on the main
     * thread, which counts it down; wait_process replaces it on each call.
     */
    private var mWait: CountDownLatch? = null
    private var mDialog: SettingDialog? = null
    var ScreenConfiguration = 0
    private var mEnter: RelativeLayout? = null
    private lateinit var mImage: ImageView
    private var mProgress: ProgressDialog? = null
    var activity: Activity = this
    private var tire_background_id: Int = 0
    private var tire_select_id: Int = 0


    /**
     * Seventeen slots so position numbers 1 to 16 index directly; slot 0 is never filled and every
     * loop starts at 1.
     */
    private val TireToggle = arrayOfNulls<RelativeLayout>(17)
    private val TireToggleText = arrayOfNulls<TextView>(17)


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        OrangeLanguage.LoadLanguage(this)
        setContentView(R.layout.activity_enter_id)
        tire_background_id = R.drawable.portrait_btn_017_n
        tire_select_id = R.drawable.portrait_btn_023

        // The activity registers before posting, so it receives its own ClassEvent; the post is on
        // the main thread and the subscriber uses ThreadMode.MAIN, so onStringEvent runs at once
        // on the already inflated layout.
        EventBus.getDefault().register(this);
        var event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)


        SetWindows()
        mToolbar = findViewById<View>(R.id.enter_id_setting) as Toolbar
        mToolbar!!.setTitle(R.string.learn_by_enter_id)
        setSupportActionBar(mToolbar)
        mToolbar!!.setNavigationIcon(R.drawable.portrait_tab_006)
        mToolbar!!.setNavigationOnClickListener { finish() }
        val extras = intent.extras
        // Starting this screen without extras throws here, so the "Truck" extra is a precondition.
        Setting_Truck = extras!!.getInt("Truck").toByte()
        mApp = application as Truck_App
        Truck = mApp!!.getTruck(Setting_Truck.toInt())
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

        // Truck 1 has no positions 2 and 3, which is why onClickSelect shifts its later position
        // numbers down by two.
        if (extras.getInt("Truck") == 1) {
            TireToggle[2]!!.setVisibility(View.INVISIBLE)
            TireToggle[3]!!.setVisibility(View.INVISIBLE)
        }
        onTouch()
        mCmdHandler = CmdSequenceHandler(this)
        init_ifilter()
        mDialog = SettingDialog(this)


        // In demo mode no sync command is sent, so the positions stay as laid out and mWait is
        // never created.
        if (!PublicBeans.demo) {
            Sync_Process()
        }
    }

    private fun onTouch() {
        mEnter = findViewById<View>(R.id.enter) as RelativeLayout
        mImage = findViewById<View>(R.id.enterImage) as ImageView
        mEnter!!.setSelected(false)
        // Saturation 3 over-saturates the icon while the finger is down or moving; saturation 1 is
        // the identity matrix and restores it on release or cancel.
        mEnter!!.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN) {
                Log.e("ACTION_MOVE", event.action.toString())
                val matrix = ColorMatrix()
                matrix.setSaturation(3f)
                val filter = ColorMatrixColorFilter(matrix)
                mImage.setColorFilter(filter)
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                val matrix = ColorMatrix()
                matrix.setSaturation(1f)
                val filter = ColorMatrixColorFilter(matrix)
                mImage.setColorFilter(filter)
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // receives it.
            false
        })
    }

    private fun SetWindows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            SetWindows()
        }
    }


    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
        // Dropping pending handler messages and unregistering the receiver stop device replies
        // from reaching this activity after it is destroyed.
        mCmdHandler!!.removeCallbacksAndMessages(null)
        unregisterReceiver(mReceiverCmd)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(event: ClassEvent) {
        Log.d("test", "LangeChangeActivity got message:" + event)
        // Walks the whole content view so each view picks up the language loaded by
        // OrangeLanguage.
        val rootLayout = findViewById<View>(android.R.id.content)
        ViewUtil.updateViewLanguage(rootLayout)
    }


    private fun init_tire() {

        // Posted to the UI thread because it is called both from the Check_ID worker thread and
        // from ReceiverCmd.
        runOnUiThread(Runnable {
            Log.e(
                "init_tire",
                Truck!!.Tire.size.toString() + "true"
            )
            for (Tire_index in 1..16) {
                // Only enabled tires are shown and restyled, and each gets the unselected
                // background, which clears any highlight; disabled positions keep their current
                // visibility.
                if (Truck!!.Tire[Tire_index].enable) {
                    TireToggle[Tire_index]!!.setVisibility(View.VISIBLE)
                    TireToggle[Tire_index]!!.setBackgroundResource(tire_background_id)
                    // Truck.Tire is read at indices 1 to 16, so it must hold at least 17 entries.
                    TireToggleText[Tire_index]!!.text =
                        TextArray(FormatConvert.ByteToStringbyte(Truck!!.Tire[Tire_index].Tire_ID))
                }
            }
        })

    }

    /**
     * Runs on a worker thread so the up-to-10 s wait never blocks the UI; the thread's looper is
     * quit once the tires are drawn, so Looper.loop returns and the thread ends.
     */
    private fun Check_ID() {
        Thread(Runnable {
            try {
                Looper.prepare()
                // Builds the sync request with command code -47 for this truck; the success reply
                // that releases the wait carries -31 in byte 1.
                val cmd = mCmdHandler!!.readyTXCmd(
                    (-47).toByte(),
                    Setting_Truck
                )
                var intent = Intent("Cmd Setting")
                // Limiting the broadcast to this package matches the receiver, which is registered
                // as not exported.
                intent.setPackage(packageName)
                intent.putExtra("Cmd", cmd)
                sendBroadcast(intent)
                // The result of await is not checked, so after a timeout the flow continues
                // exactly as after a reply, drawing whatever Truck currently holds.
                wait_process(10000)
                if (mProgress != null) {
                    if (mProgress!!.isShowing()) {
                        mProgress!!.dismiss()
                    }
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                init_tire()
                Looper.myLooper()!!.quitSafely()
                Looper.loop()
            } catch (exp: Exception) {
                exp.printStackTrace()
                if (mProgress != null) {
                    if (mProgress!!.isShowing()) {
                        mProgress!!.dismiss()
                    }
                }
                runOnUiThread { Toast.makeText(this, "Error,Try again", Toast.LENGTH_LONG).show() }
                Log.d(TAG, "Sync_Process Failed")
            }
        }).start()
    }

    private fun init_ifilter() {
        val iFilter = IntentFilter()
        iFilter.addAction("android.intent.action.receive_fail")
        iFilter.addAction("android.intent.action.receive_cmd")
        iFilter.addAction("android.intent.action.com.success")
        iFilter.addAction("id_check")
        mReceiverCmd = ReceiverCmd()
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach ReceiverCmd.
        ContextCompat.registerReceiver(this, mReceiverCmd, iFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The home-screen menu is reused with its settings item hidden; returning true lets the
        // menu be shown.
        menu.findItem(R.id.action_settings).setVisible(false)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        // Opening the home screen also finishes this activity, so it is not left on the back
        // stack.
        if (id == R.id.action_home_screen) {
            startActivity(Intent(this, Activity_HomeScreen::class.java))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    private fun Sync_Process() {
        // Not cancelable, so the user cannot leave it until Check_ID dismisses it after a reply, a
        // timeout or an error.
        mProgress = ProgressDialog(this, R.style.ProcessDialog)
        mProgress!!.setMessage(getString(R.string.syncing))
        mProgress!!.setIndeterminate(true)
        mProgress!!.setCancelable(false)
        mProgress!!.show()
        Check_ID()
    }

    /**
     * Splits the ID text into two lines of three characters, so "A1B2C3" becomes "A1B", a newline,
     * then "2C3"; text shorter than six characters makes append throw IndexOutOfBoundsException,
     * and characters after the sixth are dropped.
     */
    private fun TextArray(IDstring: String): String {
        return StringBuffer().append(IDstring, 0, 3).append("\n").append(
            IDstring,
            3,
            6
        ).toString()
    }

    /**
     * Expects v to be one of the sixteen position layouts. For truck 1, every position except 1 is
     * stored two lower: tapping position 4 stores 2 and position 5 stores 3, filling the gap left
     * by the hidden positions. For other trucks the number is stored unchanged.
     */
    fun onClickSelect(v: View) {
        for (index in 1..16) {
            if (TireToggle[index]!!.getId() == v.getId()) {
                if (Setting_Truck == 1.toByte() && (index != 1)) {
                    Setting_Tire = index - 2
                } else {
                    Setting_Tire = index
                }
            } else {
                // Every other position is reset to the normal background and the tapped one is
                // highlighted after the loop, so at most one position looks selected.
                TireToggle[index]!!.setBackgroundResource(tire_background_id)
            }
        }
        findViewById<View>(v.getId())
            .setBackgroundResource(tire_select_id)
    }

    /**
     * Debounces onClickAgree: cleared when the keyboard opens, and set again only once
     * PublicBeans.getDatePoor reports more than 0.5 between now and past.
     */
    var reclick = true
    val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * Formatting and then parsing with the same pattern gives a Date at millisecond precision;
     * past starts at construction and reclick starts true, so the first tap works.
     */
    var past = sdf.parse(sdf.format(Date()));
    fun onClickAgree(v: View?) {
        var now = sdf.parse(sdf.format(Date()));
        var diff = PublicBeans.getDatePoor(
            now,
            past
        );
        if (diff > 0.5) {
            reclick = true
        }


        if (reclick && Setting_Tire != 0) {
            reclick = false
            val i = Intent(this, Activity_ID_Keyboard::class.java)
            // Asks the keyboard for six characters, which StringHexToByte below must turn into
            // exactly three bytes.
            i.putExtra(ID_LENGTH, 6)
            startActivityForResult(i, ENTER_ID)
            // past moves only when the keyboard is actually launched, so ignored taps do not push
            // the debounce window forward.
            past = sdf.parse(sdf.format(Date()));
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result, including a cancelled keyboard, is ignored.
        if (requestCode == ENTER_ID && resultCode == Activity_ID_Keyboard.GET_ID) {

            val TireID = data!!.getStringExtra("ID")
            val ByteData = FormatConvert.StringHexToByte(TireID)
            // Any other byte count is shown in a toast with the raw text instead of being sent.
            if (ByteData.size == 3) {
                // Command layout: code -95 from readyTXCmd, the position in byte 3 and the ID in
                // bytes 4 to 6; ReadyCmd runs after every setdata and before getdata.
                val CmdData = mCmdHandler!!.readyTXCmd(
                    (-95).toByte(),
                    Setting_Truck
                )
                val Command = Cmd(CmdData)
                if (Setting_Truck == 1.toByte()) {
                    Command.setdata(3, (Setting_Tire.toByte()))
                } else {
                    Command.setdata(3, (Setting_Tire.toByte()))
                }
                for (TireIDIndex in 0..2) {
                    Command.setdata((TireIDIndex + 4), ByteData[TireIDIndex])
                }
                Command.ReadyCmd()
                var intent = Intent("Cmd Setting")
                intent.setPackage(packageName)
                intent.putExtra("Cmd", Command.getdata())
                sendBroadcast(intent)

                // The process dialog stays up until ReceiverCmd sees the -79 success reply or a
                // failed send of the -95 command, and dismisses it.
                mDialog!!.ShowProcessDialog(false)
            } else {
                Toast.makeText(this, "Error:$TireID", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun wait_process(time: Int) {
        // A fresh latch per call, so a countdown from an earlier sync cannot release this wait.
        mWait = CountDownLatch(1)
        try {
            // Returns on countdown or after time milliseconds, whichever comes first; an interrupt
            // is logged and also ends the wait.
            mWait!!.await(time.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }


    inner class ReceiverCmd : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val cmd: Cmd
            val extras = intent.extras
            when (intent.action) {
                "android.intent.action.receive_cmd" -> {
                    val Message = extras!!.getByteArray("RX_Cmd_Process")
                    cmd = Cmd(Message)
                    if (cmd.getdatabyte(1) == (-79).toByte()) {
                        cmd.setdata(1, (-63).toByte())
                        cmd.ReadyCmd()
                        var intent = Intent("Cmd Setting")
                        intent.setPackage(this@Activity_Enter_ID.packageName)
                        intent.putExtra("Cmd", cmd.getdata())
                        this@Activity_Enter_ID.sendBroadcast(intent)
                    }
                }
                "android.intent.action.com.success" -> {
                    val Message = extras!!.getByteArray("RX_Cmd_Process")
                    cmd = Cmd(Message)
                    if (cmd.getdatabyte(1) == (-31).toByte()) {
                        if (mWait != null) mWait!!.countDown()
                    } else if (cmd.getdatabyte(1) == (-79).toByte()) {
                        mDialog!!.mDialog.dismiss()
                        mDialog!!.ShowCompleteDialog()
                    }
                }
                "android.intent.action.receive_fail" -> {
                    val Message = extras!!.getByteArray("TX_Cmd_Process")
                    cmd = Cmd(Message)
                    if (cmd.getdatabyte(1) == (-47).toByte()) {
                        Toast.makeText(
                            this@Activity_Enter_ID,
                            "Error,Try again",
                            Toast.LENGTH_LONG
                        ).show()
                    } else if (cmd.getdatabyte(1) == (-95).toByte()) {
                        mDialog!!.mDialog.dismiss()
                        mDialog!!.ShowFailureDialog()
                    }
                }
                "id_check" -> {
                    val Message = extras!!.getByteArray("Truck_Notice")
                    cmd = Cmd(Message)
                    if (cmd.getdatabyte(1) == (-79).toByte()) {
                        init_tire()
                        Setting_Tire = 0
                    }
                }
                else -> {
                }
            }
        }
    }

    companion object {
        /**
         * Request code checked in onActivityResult.
         */
        private const val ENTER_ID = 1
        /**
         * Extra key under which the wanted ID length is passed to Activity_ID_Keyboard.
         */
        const val ID_LENGTH = "id_length"
    }
}
