/*
 * Shows the tire-setting menu for the two trucks held by the application and lets the user
 * re-enter a truck's four-character ID. Each menu row opens a sub-screen, passing the truck number
 * in the "Truck" extra. Commands go out as "Cmd Setting" broadcasts limited to this package.
 * Replies come back through ReceiverCmd, which is registered in onCreate and unregistered in
 * onDestroy; it closes the process dialog and shows either the complete or the failure dialog. A
 * worker-thread path sends two commands in turn, and each waits up to ten seconds on a latch that
 * the receiver counts down.
 */
package com.evrevel.ht471a.Setting

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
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

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Activity_Setting : AppCompatActivity() {

    /**
     * Spinner for the two-command worker path. It is built on the UI thread by Sync_Process and
     * dismissed from the worker thread in Check_Tire.
     */
    private var mProgress: ProgressDialog? = null
    /**
     * Its process, complete and failure dialogs follow one ID write, from onActivityResult to the
     * reply handled in ReceiverCmd.
     */
    private lateinit var mDialog: SettingDialog
    private lateinit var mToolbar: Toolbar
    private lateinit var rssi_value_text: TextView
    private lateinit var btn_front_id: Button
    private lateinit var btn_rear_id: Button
    private lateinit var FrontSettingView: LinearLayout
    private lateinit var RearSettingview: LinearLayout
    /**
     * Built and registered in init_ifilter, so onCreate must run it before onDestroy can
     * unregister it.
     */
    private lateinit var mReceiverCmd: ReceiverCmd
    private lateinit var mCmdHandler: CmdSequenceHandler
    /**
     * Replaced by a new latch on every wait_process call. The receiver counts it down on reply
     * bytes 0xe1 or 0xb6, so the worker stops waiting early. While it is still null, those replies
     * do nothing.
     */
    private var mWait: CountDownLatch? = null
    /**
     * Slot 0 is never filled, so the truck numbers 1 and 2 index the array directly. onResume and
     * the receiver use slots 1 and 2 with !!, so both must hold a truck.
     */
    var mTruck: Array<Truck_Info?> = arrayOfNulls(3)

    /**
     * Set to 1 or 2 by the ID button that opened the keyboard, or to 0 when that button read
     * "Unknown". It is the target passed to readyTXCmd for the ID write and for the Check_Tire
     * commands.
     */
    private var Setting_Truck: Byte=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化语言设置
        OrangeLanguage.LoadLanguage(this@Activity_Setting)
        setContentView(R.layout.activity_setting)
        // Registration comes after setContentView and before the post. That way the ClassEvent
        // posted next reaches this activity's own subscriber, which relabels the views that are
        // already inflated.
        EventBus.getDefault().register(this)
        val event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)

        mToolbar = findViewById(R.id.toobar_setting)
        rssi_value_text = findViewById(R.id.rssi_value_text)
        mToolbar.setTitle(R.string.tire_setting)
        setSupportActionBar(mToolbar)
        mToolbar.setNavigationIcon(R.drawable.portrait_tab_006)
        mToolbar.setNavigationOnClickListener { finish() }

        val truck_app: Truck_App =
            this@Activity_Setting.getApplication() as Truck_App
        // Trucks 1 and 2 are taken from the application object, so every screen sees the same
        // truck data.
        mTruck[1] = truck_app.getTruck(1)
        mTruck[2] = truck_app.getTruck(2)

        // The label appears only when an RSSI value is stored. For example, "-60" displays as
        // "RSSI：-60db"; an empty value leaves the label blank.
        rssi_value_text.setText(if (PublicBeans.rssi_value != "") ("RSSI：" + PublicBeans.rssi_value + "db") else "")


        // Builds the command frames used by onActivityResult and Check_Tire.
        mCmdHandler = CmdSequenceHandler(this)
        init_ifilter()
        mDialog = SettingDialog(this@Activity_Setting)
        // Needs the content view already set, because it looks up every row and icon by id.
        onTouchSetting()
    }

    /**
     * Runs on every resume, so IDs changed on other screens are shown again. A disabled truck 1
     * hides both rows truck_line1 and truck_line2. Otherwise the front button shows truck 1's ID
     * bytes as text. Truck 2's button is updated only when that truck is enabled.
     */
    override fun onResume() {
        super.onResume()
        if (mTruck[1]!!.Enable == false) {
            FrontSettingView = this@Activity_Setting.findViewById(R.id.truck_line1) as LinearLayout
            FrontSettingView.setVisibility(View.GONE)
            FrontSettingView = this@Activity_Setting.findViewById(R.id.truck_line2) as LinearLayout
            FrontSettingView.visibility = View.GONE
        } else {
            btn_front_id = findViewById(R.id.btn_front_id)
            btn_front_id.setText(FormatConvert.convertASCII(mTruck[1]!!.Truck_ID))
        }
        if (mTruck[2]!!.Enable == true) {
            btn_rear_id = findViewById(R.id.btn_rear_id)
            btn_rear_id.text = FormatConvert.convertASCII(mTruck[2]!!.Truck_ID)
        }
    }

    /**
     * Clears pending handler messages and unregisters the receiver, so no later broadcast touches
     * this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mCmdHandler.removeCallbacksAndMessages(null)
        unregisterReceiver(mReceiverCmd)
    }

    /**
     * Delivered on the main thread because updateViewLanguage changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(event: ClassEvent) {
        Log.d("test", "LangeChangeActivity got message:$event")
        ViewUtil.updateViewLanguage(this@Activity_Setting.findViewById(android.R.id.content))
    }

    /**
     * Each row's layout and its icon are paired by index. Pressing (down or move) sets the icon's
     * saturation to 5, and release or cancel sets it back to 1. Returning false leaves the event
     * unconsumed, so the view's own click handling still runs.
     */
    fun onTouchSetting() {
        val setting_id = arrayOf<Int>(
            R.id.position_setting2,
            R.id.tpms_setting2,
            R.id.deflation_setting2,
            R.id.enter_id_setting2,
            R.id.rx_setting,
            R.id.tire_position_setting2, R.id.other_setting
        )
        val setting_id_image = arrayOf<Int>(
            R.id.position_image,
            R.id.tpms_image,
            R.id.deflation_image,
            R.id.enter_id_image,
            R.id.rx_setting_image,
            R.id.tire_position_setting_image,
            R.id.other_setting_image
        )
        // Both arrays must keep the same length and order; a new row needs an entry in each.
        for (i in setting_id.indices) {
            val mLayout = findViewById<RelativeLayout>(setting_id[i])
            val mView = findViewById<ImageView>(setting_id_image[i])
            mLayout.setOnTouchListener(View.OnTouchListener { v, event ->
                Log.e("mEnter", event.action.toString())
                if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN) {
                    val cm = ColorMatrix()
                    cm.setSaturation(5F)
                    //Convert cm to ColorMatrixColorFilter and set it to ImageView
                    mView.setColorFilter(ColorMatrixColorFilter(cm))
                }

                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    val cm = ColorMatrix()
                    cm.setSaturation(1F)

                    //Convert cm to ColorMatrixColorFilter and set it to ImageView
                    mView.setColorFilter(ColorMatrixColorFilter(cm))
                }
                false
            })
        }
    }

    /**
     * Every row except other_setting needs the home screen instance, its bleService and a
     * connected BLE wrapper. If any is missing, it shows the ble_no_connect toast and returns
     * before any navigation. Ids ending in 1 pass "Truck" 1 and ids ending in 2 pass 2. The rx and
     * tire-position rows always pass 2.
     */
    fun onClickSetting(v: View) {
        if (v.id != R.id.other_setting) {
            if (Activity_HomeScreen.getInstance == null) {
                Toast.makeText(
                    this@Activity_Setting,
                    resources.getString(R.string.ble_no_connect),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (Activity_HomeScreen.getInstance!!.bleService == null) {
                Toast.makeText(
                    this@Activity_Setting,
                    resources.getString(R.string.ble_no_connect),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (Activity_HomeScreen.getInstance == null) {
                Toast.makeText(
                    this@Activity_Setting,
                    resources.getString(R.string.ble_no_connect),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (Activity_HomeScreen.getInstance!!.bleService!!.mBleWrapper.mConnected == false) {
                Toast.makeText(
                    this@Activity_Setting,
                    resources.getString(R.string.ble_no_connect),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        val i = Intent()
        val bundle = Bundle()
        when (v.id) {
            R.id.position_setting1 -> {
                i.setClass(this@Activity_Setting, Activity_Position_Setting::class.java)
                bundle.putInt("Truck", 1)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.position_setting2 -> {
                i.setClass(this@Activity_Setting, Activity_Position_Setting::class.java)
                bundle.putInt("Truck", 2)
                i.putExtras(bundle)
                startActivity(i)
            }

            // Opens the keyboard for a four-character ID and expects an ENTER_ID result, recording
            // truck 1 as the target. A button still reading "Unknown" opens nothing and resets the
            // target to 0.
            R.id.btn_front_id -> {
                val tv_truck1 = v.findViewById<Button>(R.id.btn_front_id)
                if (tv_truck1.text != "Unknown") {
                    val mIntent = Intent(
                        this, Activity_ID_Keyboard::class.java
                    )
                    mIntent.putExtra(ID_LENGTH, 4)
                    startActivityForResult(mIntent, ENTER_ID)
                    Setting_Truck = 1
                }else  Setting_Truck = 0
            }

            R.id.rotation_setting1 -> {
                i.setClass(this@Activity_Setting, Activity_Swap_Setting::class.java)
                bundle.putInt("Truck", 1)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.rotation_setting2 -> {
                i.setClass(this@Activity_Setting, Activity_Swap_Setting::class.java)
                bundle.putInt("Truck", 2)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.tpms_setting1 -> {
                i.setClass(this@Activity_Setting, Activity_TPMS_Setting::class.java)
                bundle.putInt("Truck", 1)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.tpms_setting2 -> {
                i.setClass(this@Activity_Setting, Activity_TPMS_Setting::class.java)
                bundle.putInt("Truck", 2)
                i.putExtras(bundle)
                startActivity(i)
            }

            // Same flow as the front button, but records truck 2 as the target.
            R.id.btn_rear_id -> {
                val tv_truck2 = v.findViewById<Button>(R.id.btn_rear_id)
                if (tv_truck2.text != "Unknown") {
                    val mIntent = Intent(
                        this, Activity_ID_Keyboard::class.java
                    )
                    mIntent.putExtra(ID_LENGTH, 4)
                    startActivityForResult(mIntent, ENTER_ID)
                    Setting_Truck = 2
                }else  Setting_Truck = 0
            }

            R.id.deflation_setting1 -> {
                i.setClass(this@Activity_Setting, Activity_Deflation::class.java)
                bundle.putInt("Truck", 1)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.deflation_setting2 -> {
                i.setClass(this@Activity_Setting, Activity_Deflation::class.java)
                bundle.putInt("Truck", 2)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.enter_id_setting1 -> {
                i.setClass(this@Activity_Setting, Activity_Enter_ID::class.java)
                bundle.putInt("Truck", 1)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.enter_id_setting2 -> {
                i.setClass(this@Activity_Setting, Activity_Enter_ID::class.java)
                bundle.putInt("Truck", 2)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.rx_setting -> {
                i.setClass(this@Activity_Setting, Activity_Rx_Setting::class.java)
                bundle.putInt("Truck", 2)
                i.putExtras(bundle)
                startActivity(i)
            }

            R.id.tire_position_setting2 -> {
                i.setClass(
                    this@Activity_Setting,
                    Activity_Tire_Position_Setting::class.java
                )
                bundle.putInt("Truck", 2)
                i.putExtras(bundle)
                startActivity(i)
            }

            // Needs no BLE connection, and this screen closes once the other-settings screen
            // starts.
            R.id.other_setting -> {
                startActivity(
                    Intent(
                        this@Activity_Setting,
                        Activity_OtherSetting::class.java
                    )
                )
                finish()
            }

            else -> {

            }
        }
    }

    /**
     * Handles only the keyboard result that returns GET_ID. The entered string becomes ASCII
     * bytes, and exactly four are required. They go into data positions 2 to 5 of a 0xa0 frame for
     * Setting_Truck; for example, "AB12" fills positions 2, 3, 4 and 5 in order. ReadyCmd runs
     * after the data is set and before getdata is read. The process dialog then stays up until the
     * receiver reports success or failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ENTER_ID && resultCode == Activity_ID_Keyboard.GET_ID) {
            val id = FormatConvert.StringToASCIIbyte(data!!.getStringExtra("ID"))
            if (id.size == 4) {
                val cmd =
                    Cmd(mCmdHandler.readyTXCmd(0xa0.toByte(), Setting_Truck))
                for (i in id.indices) {
                    cmd.setdata(i + 2, id[i])
                }
                cmd.ReadyCmd()
                val intent = Intent("Cmd Setting")
                intent.setPackage(packageName)
                intent.putExtra("Cmd", cmd.getdata())
                sendBroadcast(intent)
                mDialog.ShowProcessDialog(false)
            } else {
                Toast.makeText(this@Activity_Setting, "Error:$id", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Listens for four actions. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
     * reaching this receiver.
     */
    private fun init_ifilter() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.receive_fail")
        intentFilter.addAction("android.intent.action.receive_cmd")
        intentFilter.addAction("android.intent.action.com.success") // success complete
        intentFilter.addAction("id_check")
        mReceiverCmd = ReceiverCmd()
        ContextCompat.registerReceiver(
            this@Activity_Setting,
            mReceiverCmd,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Dispatches on the action and then on data byte 1 of the frame in the extras. Success frames
     * and failed-send frames use different extra keys.
     */
    inner class ReceiverCmd : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            when (intent.action) {
                "android.intent.action.com.success" -> {
                    // A reply byte of 0xb0 ends an ID write with the complete dialog. Bytes 0xe1
                    // and 0xb6 release the worker blocked in wait_process.
                    val frame = bundle!!.getByteArray("RX_Cmd_Process")
                    val rc = Cmd(frame)
                    if (rc.getdatabyte(1) == 0xb0.toByte()) {//success
                        mDialog.mDialog.dismiss()
                        mDialog.ShowCompleteDialog()
                    } else if (rc.getdatabyte(1) == 0xe1.toByte()) {
                        if (mWait != null) mWait!!.countDown()
                    } else if (rc.getdatabyte(1) == 0xb6.toByte()) {
                        if (mWait != null) mWait!!.countDown()
                    }
                }

                "android.intent.action.receive_fail" -> {
                    // This is the frame that failed to send. A failed 0xd1 closes the screen after
                    // a toast, and a failed 0xa0 ID write swaps the process dialog for the failure
                    // dialog.
                    val frame = bundle!!.getByteArray("TX_Cmd_Process")
                    val mCmd = Cmd(frame)
                    if (mCmd.getdatabyte(1) == 0xd1.toByte()) {
                        Toast.makeText(
                            this@Activity_Setting,
                            "Error,Try again",
                            Toast.LENGTH_LONG
                        ).show()
                        this@Activity_Setting.finish()
                    } else if (mCmd.getdatabyte(1) == 0xa0.toByte()) {//fail
                        Log.e("mDialog", "ACTION_RECEIVE_FAIL")
                        mDialog.mDialog.dismiss()
                        mDialog.ShowFailureDialog()
                    }
                }

                "id_check" -> if (mTruck[2]!!.Enable == true) {
                    // btn_rear_id is assigned only in onResume when truck 2 is enabled, and this
                    // branch checks the same condition before using it.
                    btn_rear_id.text = FormatConvert.convertASCII(mTruck[2]!!.Truck_ID)
                }

                "android.intent.action.receive_cmd" -> {
                    // An incoming frame whose byte 1 is 0xb0 is sent straight back with that byte
                    // changed to 0xc1. ReadyCmd runs again after the change.
                    val frame = bundle!!.getByteArray("RX_Cmd_Process")
                    val cmd = Cmd(frame)
                    if (cmd.getdatabyte(1) == 0xb0.toByte()) {
                        cmd.setdata(1, 0xc1.toByte())
                        cmd.ReadyCmd()
                        val intent = Intent("Cmd Setting")
                        intent.setPackage(context.packageName)
                        intent.putExtra("Cmd", cmd.getdata())
                        sendBroadcast(intent)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * The dialog is created on the UI thread, but Check_Tire starts right away without waiting for
     * the dialog to appear.
     */
    private fun Sync_Process() {
        this@Activity_Setting.runOnUiThread {
            mProgress = ProgressDialog(
                this@Activity_Setting,
                R.style.ProcessDialog
            )
            mProgress!!.setMessage(getString(R.string.syncing))
            mProgress!!.setIndeterminate(true)
            mProgress!!.setCancelable(false)
            mProgress!!.show()
        }
        Check_Tire()
    }

    /**
     * Runs on a new thread because wait_process blocks. Sends 0xd1 and then 0xa6 to Setting_Truck,
     * each followed by a wait of up to ten seconds, so the whole run takes at most about twenty
     * seconds. Any exception dismisses the spinner, shows a toast on the UI thread and closes the
     * screen.
     */
    private fun Check_Tire() {
        Thread {
            try {
                // The worker's looper is quit once both steps are done, so the thread ends.
                Looper.prepare()
                SendCmd(mCmdHandler.readyTXCmd(0xd1.toByte(), Setting_Truck))
                wait_process(10000)
                SendCmd(mCmdHandler.readyTXCmd(0xa6.toByte(), Setting_Truck))
                wait_process(10000)
                // Dismisses the spinner only if it was created and is still showing.
                if (mProgress != null) if (mProgress!!.isShowing) mProgress!!.dismiss()
                Looper.myLooper()!!.quitSafely()
                Looper.loop()
            } catch (e: Exception) {
                e.printStackTrace()
                mProgress!!.dismiss()
                runOnUiThread { Toast.makeText(this@Activity_Setting, "Error,Try again", Toast.LENGTH_LONG).show() }
                finish()
            }
        }.start()
    }

    /**
     * Broadcasts the raw frame to this package under "Cmd Setting", so whichever component handles
     * that action sends it on.
     */
    private fun SendCmd(cmd: ByteArray) {
        val intent = Intent("Cmd Setting")
        intent.setPackage(packageName)
        intent.putExtra("Cmd", cmd)
        sendBroadcast(intent)

    }

    /**
     * Blocks the calling thread until the receiver counts the latch down or the given milliseconds
     * pass. A timeout returns quietly, so the caller carries on to its next step. The receiver
     * runs on the main thread, so calling this from the main thread would block the very countDown
     * that should release it.
     */
    private fun wait_process(time: Int) {
        mWait = CountDownLatch(1)
        try {
            mWait!!.await(time.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * ID_LENGTH is the extra key for the keyboard's required ID length, and ENTER_ID is the
     * request code that onActivityResult matches.
     */
    companion object {
        const val ID_LENGTH: String = "id_length"
        private const val ENTER_ID = 1
    }
}
