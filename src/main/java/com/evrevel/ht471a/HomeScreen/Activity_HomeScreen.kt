/*
 * Runs the connected home screen for a Bluetooth LE tire monitor. It binds Service_BLE, then
 * either scans for the saved device or reuses an open link, and once services are up it runs a
 * timed command sequence on a private looper thread. Outgoing commands go through cmd_send_process
 * or write, which register them with CmdSequenceHandler. Notifications arrive in onNotify and are
 * either logged directly or cut into 10-byte commands for CmdSequenceHandler. ReceiverCmd handles
 * the broadcast actions listed in init_ifilter: it updates the Truck_Info objects and tire
 * fragments and releases mWait, the latch each sequence step blocks on. Log text goes through
 * msgShow and View_Handler to the main thread, where appendMsg feeds the raw-data page that exists
 * only in engineer mode.
 */
package com.evrevel.ht471a.HomeScreen

import android.app.Activity
import android.app.NotificationManager
import android.app.ProgressDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.evrevel.bletriggertool.service_ble.Service_BLE
import com.evrevel.ht471a.MysqDatabase
import com.evrevel.ht471a.PublicBeans
import com.evrevel.ht471a.R
import com.evrevel.ht471a.Service_TruckManager
import com.evrevel.ht471a.Setting.Activity_Setting
import com.evrevel.ht471a.SettingDialog
import com.evrevel.ht471a.ShowTruckActivity
import com.evrevel.ht471a.Truck_App
import com.evrevel.ht471a.UploadService
import com.evrevel.ht471a.callback.C_Command
import com.evrevel.languagesetting.ClassEvent
import com.evrevel.languagesetting.OrangeLanguage
import com.evrevel.languagesetting.util.ViewUtil
import com.evrevel.orange_tpms_library.FormatConvert
import com.evrevel.orange_tpms_library.HT430BLE.Cmd
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements OnPageChangeListener itself so onPageSelected can recolour the tab strip. The page
 * constants below map ViewPager positions to fragments and tabs.
 */
class Activity_HomeScreen : AppCompatActivity(), ViewPager.OnPageChangeListener {

    /**
     * Typed as Activity so SettingDialog, View_Handler and CmdSequenceHandler receive a plain
     * Activity.
     */
    var activity: Activity = this
    /**
     * Bound to the looper of the worker thread started by Sync_Process or TireShowUi_Sync, and
     * non-null only while such a job is pending or running. ReceiverCmd reads it to tell whether a
     * sync is under way.
     */
    var SyncHandler: Handler? = null
    /**
     * The job last posted to SyncHandler, kept so that a later call can remove it before replacing
     * or quitting the looper.
     */
    var SyncRunnable: Runnable? = null
    /**
     * Set in onDestroy so that the disconnect callback triggered by closeConnect does not rebuild
     * the layout of a finishing activity.
     */
    private var ActivityFinish = false
    private var mToolbar: Toolbar? = null
    /**
     * Both truck page constants are 0, so front and rear name the same ViewPager position and the
     * same mHomeFragment slot.
     */
    private var PAGE_TRUCK_FRONT = 0
    private var PAGE_TRUCK_REAR = 0
    /**
     * ChangeEngineerMode sets this back to 1 in both modes. When the raw-data fragment is removed,
     * position 1 no longer exists, and callers check EngineerMode before using it.
     */
    private var PAGE_RAW_DATA = 1
    private val pageCount = 3
    private var mHomeViewPager: ViewPager? = null
    private var mHomeFragmentAdapter: HomeFragmentAdapter? = null
    /**
     * Has two slots, but only index 0 is written in onCreate because both page constants are 0.
     */
    private val mHomeFragment = arrayOfNulls<TireShow_PageFragment>(2)
    private val mRawDataFragment = RawData_PageFragment()
    /**
     * The live list behind HomeFragmentAdapter. ChangeEngineerMode adds or removes
     * mRawDataFragment in place, so a size of 1 or 2 tells which pages exist.
     */
    private val mFragmentList: MutableList<Fragment> = ArrayList()
    private var front_tab: TextView? = null
    private var rear_tab: TextView? = null
    private var rawdata_tab: TextView? = null
    /**
     * Read from the "Other_Setting" preferences in onCreate and changed at runtime by the
     * Engineer_Mode broadcast. It gates the raw-data tab, the raw-data page, log refreshes and the
     * RSSI display.
     */
    private var EngineerMode = true
    /**
     * The sync dialog. It is created by onServiceConnected or onServicesDiscovered, and the sync
     * thread dismisses it at the end of the sequence or in its catch block.
     */
    private var mProgress: ProgressDialog? = null

    /**
     * Holds at most two error-code lines, oldest first. See appendMsg for how they rotate.
     */
    var mState_LogList: ArrayList<String>? = null
    /**
     * Every appended log line. The raw-data fragment shows it, and the context menu's Clear item
     * empties it.
     */
    var mLogList: ArrayList<String>? = null
    private var mCmdHandler: CmdSequenceHandler? = null
    /**
     * The latch the current wait_process call blocks on. ReceiverCmd counts it down when a
     * success, a failure or a matching id_check arrives, so the step ends before its timeout.
     */
    var mWait: CountDownLatch? = null
    /**
     * Indexed by car number 1 or 2, as carried in command bytes; slot 0 is never filled. Both
     * entries come from Truck_App and are fetched again after a disconnect.
     */
    var mTruck = arrayOfNulls<Truck_Info>(3)
    var mApp: Truck_App? = null
    private var TruckManager: Service_TruckManager? = null
    private var Start_Command = 0
    private var mConnectProgress: ProgressDialog? = null
    private var mReceiverCmd: ReceiverCmd? = null
    private var notifyManager: NotificationManager? = null
    var mDialog: SettingDialog? = null
    /**
     * Set by a receive_fail broadcast only while SyncHandler exists. It is checked once, at the
     * end of the Sync_Process sequence, to show an error and finish the screen.
     */
    public var SyncFailFlag = false
    /**
     * True when no tire redraw is pending. The position_check, id_check and Engineer_Mode
     * broadcasts clear it. TireShowUi_Sync does nothing while it is true and sets it back when its
     * redraw finishes. onNewRssi shows RSSI only while it is true.
     */
    var SyncFlag = true
    /**
     * Records whether the latest write asked CmdSequenceHandler to track the command. onNotify
     * hands an unrecognised reply to onReceiveData only while this is true.
     */
    var updateResult = true

    /**
     * Created on the main thread in onCreate, so messages that updateView posts from any thread
     * are handled on the main thread.
     */
    protected var mViewHandler: View_Handler? = null

    /**Bluetooth */
    var bleService: Service_BLE? = null
        /**
         * Assigned only by mServiceConnection. It stays null before binding, in demo mode, after
         * the service disconnects and after onDestroy.
         */
        private set

    /**
     * The order of steps matters here. EventBus is registered before SetUI posts its ClassEvent.
     * SetUI finds rawdata_tab, and the adapter is attached, before ChangeEngineerMode uses both.
     * mTruck is filled and the receiver registered before the service is bound and a sync can
     * start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PublicBeans.clear_dataName()
        getInstance = this
        OrangeLanguage.setFontSizeDefaults(this)
        OrangeLanguage.LoadLanguage(this)
        setContentView(R.layout.activity_home_screen)

        val settingActivity = this.getSharedPreferences("Other_Setting",Context.MODE_PRIVATE)

        EventBus.getDefault().register(this)

        SetWindows()
        SetUI()

        mDialog = SettingDialog(activity)

        // Both assignments target slot 0, so the second fragment replaces the first. The list then
        // receives that single tire page followed by the raw-data page.
        mHomeFragment[PAGE_TRUCK_FRONT] = TireShow_PageFragment()
        mHomeFragment[PAGE_TRUCK_REAR] = TireShow_PageFragment()
        mFragmentList.add(mHomeFragment[PAGE_TRUCK_REAR]!!)
        mFragmentList.add(mRawDataFragment)

        mHomeViewPager = findViewById<View>(R.id.viewpager_home_screen) as ViewPager
        mHomeFragmentAdapter = HomeFragmentAdapter(supportFragmentManager, mFragmentList)
        mHomeViewPager!!.setAdapter(mHomeFragmentAdapter)
        mHomeViewPager!!.addOnPageChangeListener(this)
        // A limit of 3 is above the two pages that can exist, so no page is destroyed while
        // swiping.
        mHomeViewPager!!.setOffscreenPageLimit(3)

        mViewHandler = View_Handler(activity)
        mCmdHandler = CmdSequenceHandler(activity)
        init_ifilter()
        //bluetooth
        mDevice = intent.getParcelableExtra(CHOSEN_DEVICE)
        mLogList = ArrayList()
        mState_LogList = ArrayList()
        mApp = application as Truck_App
        notifyManager  = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // These must be set before any broadcast, sync or onDestroy dereferences mTruck[1] or
        // mTruck[2].
        mTruck[1] = this.mApp!!.getTruck(1)
        mTruck[2] = this.mApp!!.getTruck(2)
        EngineerMode = settingActivity.getBoolean("Engineer_Mode", false)
        // The raw-data page was added to the list above, so a false setting removes it again and
        // hides its tab before the first layout.
        if (!EngineerMode){
            ChangeEngineerMode(false)
        }
        // The private wrapper returns without binding in demo mode, so no connect or sync ever
        // starts then.
        bindService()
    }

    /**
     * Also called from onDisConnected after the layout is inflated again, so every view reference
     * is looked up afresh. Posting ClassEvent makes onStringEvent apply the current language to
     * the new views.
     */
    private fun SetUI() {
        mToolbar = findViewById<View>(R.id.toobar_home_screen) as Toolbar
        mToolbar!!.setTitle(R.string.home_screen)
        setSupportActionBar(mToolbar)
        mToolbar!!.setNavigationIcon(R.drawable.portrait_tab_006) // set Up Button
        // The up arrow behaves like the back key: both ask for confirmation before leaving.
        mToolbar!!.setNavigationOnClickListener{ v->
            askDisconnect()
        }
        val event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)
        front_tab = findViewById<View>(R.id.home_screen_tab1) as TextView
        rear_tab = findViewById<View>(R.id.home_screen_tab2) as TextView
        rawdata_tab = findViewById<View>(R.id.home_screen_tab3) as TextView

    }

    private fun bindService() {
        if (PublicBeans.demo) {
            return
        }
        val intent = Intent(this, Service_BLE::class.java)
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindService() {
        // Demo mode never bound the service.
        if (PublicBeans.demo) return
        unbindService(mServiceConnection)
    }

    private fun SetWindows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView: View = this.getWindow().getDecorView()
            val uiOptions: Int =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.setSystemUiVisibility(uiOptions)
        }
    }


    /**
     * Reapplies the stable-layout and sticky-immersive UI flags every time the window regains
     * focus, not only once at creation.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {

        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {

            SetWindows()
        }

    }

    /**
     * Redraws the tires only when the link is up and a redraw is pending, meaning SyncFlag was
     * cleared. The keep-screen-on flag follows the "HomeScreen_Keep" preference on every resume,
     * so a change made elsewhere takes effect on return.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        //Reset UI
        if (bleService != null)
            if (bleService!!.mConnected) {
                TireShowUi_Sync()
            }
        val settingActivity = this.getSharedPreferences("Other_Setting", Context.MODE_PRIVATE)
        if (settingActivity.getBoolean("HomeScreen_Keep", false)) window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * ActivityFinish is set before closeConnect so the resulting disconnect callback returns
     * early. Both handlers are emptied and the receiver unregistered so that no queued message or
     * broadcast reaches destroyed views. The two shared trucks are marked disabled in Truck_App.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityFinish = true
        Log.d(TAG, "onDestroy")
        mTruck[1]!!.Enable = false
        mTruck[2]!!.Enable = false
        if (mProgress != null) {mProgress!!.dismiss()}
        bleService?.closeConnect()
        mViewHandler!!.removeCallbacksAndMessages(null)
        mCmdHandler!!.removeCallbacksAndMessages(null)
        unregisterReceiver(mReceiverCmd)
        mApp!!.RecordBluetoothStatus(false)
        notifyManager!!.cancelAll()
        unbindService()
        bleService = null
        mDevice = null
        EventBus.getDefault().unregister(this)
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Only position 0 (the tire page) and position 1 (raw data, in engineer mode) recolour the
     * tabs. front_tab is drawn unselected in both cases because it shares position 0 with the rear
     * page.
     */
    override fun onPageSelected(position: Int) {
        Log.d(TAG, "onPageSelected:$position")
        if (position == PAGE_TRUCK_REAR) {
            front_tab!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_n))
            rear_tab!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_p))
            rawdata_tab!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_n))
        }
        if (EngineerMode&&position == PAGE_RAW_DATA) {
            front_tab!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_n))
            rear_tab!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_n))
            rawdata_tab!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_p))
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Hides the home-screen action on this screen and returns true so the rest of the menu is
     * shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val tempitem =
            menu.findItem(R.id.action_home_screen)
        tempitem.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_settings) {
            startActivity(Intent(this, Activity_Setting::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Bound from the layout. Tab 2 selects page 0 and tab 3 selects page 1, the latter only in
     * engineer mode, when that page exists.
     */
    fun onClickTab(v: View) {
        if (v.id == R.id.home_screen_tab2) {
            mHomeViewPager!!.currentItem = PAGE_TRUCK_REAR
            mHomeViewPager!!.currentItem = 0
        }
        if (EngineerMode&&v.id == R.id.home_screen_tab3) {
            mHomeViewPager!!.currentItem = PAGE_RAW_DATA
            mHomeViewPager!!.currentItem = 1
        }
    }

    /**
     * A layout click hook forwarded to the raw-data fragment; the view must be non-null.
     */
    fun onClickSend(v: View?) {
        mRawDataFragment.onClickSend(v!!)
    }

    /**
     * Sends command type 0xE1 to target 0 only for the truck view, and only when Truck_App reports
     * its notify flag set. Clicks on other views are ignored.
     */
    fun onClickTire(v: View) {
        if (v.id == R.id.fragment_show_truck) {
            if (mApp!!.getNotifyFlag()) {
                cmd_send_process(0,0xE1.toByte())
            }
        }
    }

    /**
     * Returns true for every key, so all keys are consumed. Back opens the disconnect prompt
     * instead of finishing directly.
     */
    override fun onKeyDown(keycode: Int, event: KeyEvent): Boolean {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            askDisconnect()
        }
        return true
    }

    /**
     * Confirming clears the saved truck and finishes with RESULT_REMOTE_DISCONNECT for the caller,
     * after which onDestroy closes the BLE link. Declining only closes the dialog.
     */
    private fun askDisconnect() {
        AlertDialog.Builder(
            this,
            R.style.Dialog_AskDisconnect
        )
            .setMessage(R.string.Disconnect_request)
            .setTitle(R.string.prompt)
            .setPositiveButton(
                android.R.string.yes,
            ) { dialog, which ->
                mApp!!.ClearSaveTruck()
                setResult(ShowTruckActivity.RESULT_REMOTE_DISCONNECT)
                finish()
            }
            .setNegativeButton(
                android.R.string.no,
            ) { dialog, which -> }.show()
    }

    /**
     * Language Init!
     *
     * @param classevent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(classevent: ClassEvent) {
        // Runs on the main thread for every ClassEvent, including the one SetUI posts. The toolbar
        // title is set again after the view tree is relabelled.
        Log.d("test", "LangeChangeActivity got message:$classevent")
        ViewUtil.updateViewLanguage(findViewById(android.R.id.content))
        mToolbar!!.setTitle(R.string.home_screen)
    }


    /**
     * Customize log output
     *
     * @param cs
     */
    fun msgShow(prefix: CharSequence?, cs: CharSequence?) {
        // Joins the prefix and the text; a null part is appended as "null" by StringBuffer. The
        // result is stored as the last command memory in PublicBeans, sent to the main thread for
        // the log list, and queued on UploadService.stackUnitItems to be recorded by Truck_App and
        // the JSON log.
        Log.d(TAG, "msgShow")
        val sb = StringBuffer()
        sb.append(prefix).append(cs)
        PublicBeans.set_command_Memory(sb.toString())
        val msg = Bundle()
        msg.putCharSequence(INFO_CONTENT, sb.toString())
        updateView(APPEND_MESSAGE, msg)
        UploadService.stackUnitItems.add {
            mApp!!.memory_RecordLogData(sb.toString())
            PublicBeans.logdataJSON(sb.toString())
        }
    }

    /**
     * Converts hex text to bytes and always writes it as a tracked command.
     */
    fun write(cs: CharSequence?) {
        updateResult = true
        Log.d(TAG, "write(CharSequence cs)")
        write(FormatConvert.StringHexToByte(cs), true)
    }

    /**
     * Synchronized on the activity together with cmd_send_process and appendMsg, so the sync
     * thread and UI callers cannot interleave a write with its updateResult value. It needs a
     * bound bleService and non-null bytes; otherwise !! throws. The bytes are logged through
     * PublicBeans.tx_dataType before tracking.
     */
    @Synchronized
    fun write(bytes: ByteArray?, update: Boolean) {
        updateResult = update
        bleService!!.writeRxChar(bytes!!)
        //Save log to Database
        PublicBeans.tx_dataType(bytes)
        if (update) {
            mCmdHandler!!.updateCmd(bytes)
        }
    }

    @Synchronized
    fun appendMsg(msg: CharSequence) {
        Log.d(TAG, "appendMsg")
        val sb = StringBuffer()
        sb.append(msg)
        mLogList!!.add(sb.toString())

        //偵測出error code 則display上
        if (msg.toString().replace(" ", "").contains("ERROR_CODE")) {
            // Keeps the two newest error lines with the "---ERROR_CODE：" prefix removed. With [A,
            // B] stored, a third error C gives [B, C], and the list never grows past two.
            if (mState_LogList!!.size < 2) {
                mState_LogList!!.add(sb.toString().replace("---ERROR_CODE：", ""))
            } else if (mState_LogList!!.size == 2) {
                mState_LogList!![0] = mState_LogList!![1]
                mState_LogList!![1] = sb.toString().replace("---ERROR_CODE：", "")
            }
            if (EngineerMode)  mRawDataFragment.set_State(mState_LogList!!)
        }

        Log.d(TAG, "appendMsg:$sb")

        // Outside engineer mode the lines are still collected in mLogList, but the hidden fragment
        // is not refreshed.
        if (EngineerMode)  mRawDataFragment.MsgListNotify()
    }


    /**
     * obtainMessage(tag) already sets what. A null bundle is replaced by an empty one so
     * View_Handler always finds data.
     */
    fun updateView(tag: Int, info: Bundle?) {
        var info = info
        if (info == null) info = Bundle()
        val message: Message = mViewHandler!!.obtainMessage(tag)
        message.what = tag
        message.data = info
        mViewHandler!!.sendMessage(message)
    }

    /**
     * Offers the Clear item only for the raw-data message list.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        info: ContextMenu.ContextMenuInfo
    ) {
        super.onCreateContextMenu(menu, v, info)
        if (v === mRawDataFragment.mMsgList) {
            menu.setHeaderTitle("Message Area")
            menu.add(0, MENU_CLEAR, 0, "Clear")
        }
    }

    /**
     * Returns true for every item, so context selections are not passed on.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {

        if (item.itemId == MENU_CLEAR) {
            mLogList!!.clear()
            mRawDataFragment.MsgListNotify()
        }
        return true
    }

    /**
     * Reached from onNotify only for tracked writes whose reply was not logged directly. The bytes
     * are cut into whole 10-byte commands and any remainder is dropped: 25 bytes give commands
     * from bytes 0–9 and 10–19, while 20–24 are ignored. Data shorter than 10 bytes is logged as a
     * command error along with its raw bytes.
     */
    private fun onReceiveData(data: ByteArray?) {
        Log.d(TAG, "onReciveData")
        val sb = StringBuffer()
        if (data == null) {
            sb.append("Received empty data")
            val msg = Bundle()
            Log.d(TAG, "going for msg.putCharSequence(INFO_CONTENT, sb)")
            msg.putCharSequence(INFO_CONTENT, sb)
            updateView(APPEND_MESSAGE, msg)
        } else {
            // The data is split into 10-byte commands
            val counts = data.size / 10
            if (counts < 1) {
                val rx = FormatConvert.ByteToStringbyte(data)
                msgShow("Command error", "")
                msgShow("RX:", FormatConvert.StringToByteMsg(rx))
                return
            }
            val cmd = arrayOfNulls<Cmd>(counts)
            for (i in 0 until counts) {
                val data_temp = ByteArray(10)
                for (j in 0 until 10) {
                    data_temp[j] = data[i * 10 + j]
                }
                cmd[i] = Cmd(data_temp)
                // A chunk whose Cmd returns null data is logged as a command error and is not
                // passed to CmdSequenceHandler.
                if (cmd[i]!!.getdata() != null) {
                    mCmdHandler!!.updateRXCmd(cmd[i]!!)
                    msgShow(
                        "RX:" + FormatConvert.StringToByteMsg(
                            FormatConvert.ByteToStringbyte(
                                cmd[i]!!.getdata()
                            )
                        ) + ",", FormatConvert.DisplayTime()
                    )
                } else {
                    val rx = FormatConvert.ByteToStringbyte(data_temp)
                    msgShow("Command error", "")
                    msgShow("RX:", FormatConvert.StringToByteMsg(rx))
                }
            }
        }
    }

    /**
     * Runs the post-connect command sequence on a new thread with its own looper, so the waits
     * never block the main thread; any earlier sync looper is stopped first. The job starts 2000
     * ms after posting. Each step sends a command and waits on mWait for up to its timeout, ending
     * early when ReceiverCmd counts the latch down. The worst case is 60000 ms when truck 2 is
     * enabled and 27000 ms when it is not.
     */
    private fun Sync_Process() {
        if (SyncHandler != null) {
            SyncHandler!!.removeCallbacks(SyncRunnable!!)
            SyncHandler!!.looper.quitSafely()
        }
        Thread {
            try {
                Looper.prepare()
                SyncHandler = Handler()
                SyncRunnable = Runnable {
                    cmd_send_process(0, 0xED.toByte()) // 0xED
                    wait_process(3000)
                    cmd_send_process(2, 0xED.toByte()) // 0xED
                    wait_process(3000)
                    cmd_send_process(2, 0xD0.toByte()) // 0xD0
                    wait_process(10000)
                    // The branch is chosen after the 0xD0 step. A receive_cmd reply of type 0xE0
                    // or 0xB0 marks truck 2 enabled and unlocks four more commands; otherwise only
                    // the RSSI is read.
                    if(mTruck[2]!!.Enable){
                        cmd_send_process(2, 0xAB.toByte())
                        wait_process(3000)
                        cmd_send_process(2, 0xD1.toByte())
                        wait_process(10000)
                        cmd_send_process(1, 0xA9.toByte())
                        wait_process(10000)
                        cmd_send_process(2, 0xA6.toByte())
                        wait_process(10000)
                    }else{
                        //Read RSSI
                        val rssi_temp = PublicBeans.re_read_RSSI()
                        if (rssi_temp!=="false"&&rssi_temp!=="error"){
                            // The first byte of the re-read RSSI hex string, printed as a signed
                            // decimal, is shown on the raw-data page and stored in
                            // PublicBeans.rssi_range.
                            val rssi = FormatConvert.StringHexToByte(rssi_temp)
                                .get(0)
                                .toString()
                            mRawDataFragment.set_Read_rssi_Text("RSSI：" + rssi + "db")
                            PublicBeans.rssi_range = rssi
                        }

                    }
                    cmd_send_process(0, 0xE0.toByte())
                    wait_process(3000)
                    cmd_send_process(1, 0xE0.toByte())
                    wait_process(3000)
                    PublicBeans.re_open_RSSI()
                    wait_process(3000)
                    // finish() does not leave the runnable, so the cleanup below still runs after
                    // the error toast.
                    if (SyncFailFlag) {
                        SyncHandler!!.removeCallbacks(SyncRunnable!!)
                        runOnUiThread { Toast.makeText(
                            this@Activity_HomeScreen, "Sync Error,Try Again", Toast.LENGTH_LONG
                        ).show() }
                        finish()
                    }
                    mProgress!!.dismiss()
                    mProgress = null
                    SyncHandler = null
                    // Clearing SyncHandler tells ReceiverCmd and TireShowUi_Sync that no sync is
                    // running. SyncFlag set to true blocks redraws until a broadcast clears it.
                    SyncFlag = true
                    // If truck 2 never became enabled during the sequence, the problem dialog is
                    // shown on the UI thread.
                    if (! mTruck[2]!!.Enable) {
                        runOnUiThread {
                            mDialog!!.ShowProblemDialog(true)
                        }
                    }
                    // The sync is over, so this thread's loop ends.
                    Looper.myLooper()!!.quitSafely()
                }
                SyncHandler!!.postDelayed(SyncRunnable!!, 2000)
                Looper.loop()
            } catch (e: Exception) {
                e.printStackTrace()
                mProgress!!.dismiss()
                Log.d(TAG, "Sync_Process Failed")
            }
        }.start()
    }

    /**
     * Parses spaced hex two characters per byte: "AB CD 1" becomes "ABCD1", giving bytes AB and
     * CD, and the odd trailing digit is dropped. The write is untracked (update false), so
     * onNotify logs the reply instead of routing it through onReceiveData.
     */
    fun send_Command(tx: String) {
        var tx = tx
        tx = tx.replace(" ", "")
        val cmd = Cmd()
        val datalen = tx.length / 2
        for (i in 0 until datalen) {
            val command_strings = tx.substring(i * 2, i * 2 + 2)
            val command_byte = FormatConvert.StringHexToByte(command_strings)[0]
            cmd.setdata(i, command_byte)
        }
        cmd.ReadyCmd()
        //Show Send data log
        val tx_send = FormatConvert.ByteToStringbyte(cmd.getdata())
        msgShow(
            "---TX:" + FormatConvert.StringToByteMsg(
                tx_send
            ) + ",", FormatConvert.DisplayTime() + "---test"
        )
        //Send cmd
        write(cmd.getdata(),false)
    }

    /**
     * Send command Center
     */
    @Synchronized
    fun cmd_send_process(target: Byte, type: Byte) {
        // CmdSequenceHandler builds the frame from the type and the target car. The tracked write
        // lets the reply reach onReceiveData and the sequence handler.
        Log.d(TAG, "cmd_send_process")
        val cmd = mCmdHandler!!.readyTXCmd(type, target)
        write(cmd, true)
        val tx_log = FormatConvert.ByteToStringbyte(cmd)
        msgShow(
            "---TX:" + FormatConvert.StringToByteMsg(tx_log) + ",",
            FormatConvert.DisplayTime() + "---"
        )
    }

    /**
     * A fresh latch is created for each step, so a countDown that happened before this call does
     * not shorten it. The call returns at the timeout or at the first countDown, and an interrupt
     * is only logged.
     */
    private fun wait_process(time: Int) {
        mWait = CountDownLatch(1)
        try {
            mWait!!.await(time.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun TireShow_Sync() {
        if (mHomeFragment[PAGE_TRUCK_FRONT] != null) {
            mTruck[1]!!.Enable
        }
        if (mHomeFragment[2] != null) {
            if (!mTruck[2]!!.Enable) {
                cmd_send_process(2, 0xAB.toByte()) // 0xAB
                wait_process(16)
                cmd_send_process(2, 0xA6.toByte()) // 0xA6
                wait_process(16)
            }
        }
    }

    /**
     * Redraws both tire pages from mTruck once a broadcast has cleared SyncFlag. If a sync looper
     * exists, the redraw job goes to that looper and this new thread's looper is quit, so
     * Looper.loop returns at once; otherwise this thread hosts the job. The job clears
     * SyncHandler, sets SyncFlag and quits whichever looper runs it.
     */
    fun TireShowUi_Sync() {
        if (SyncFlag) return
        Thread {
            try {
                Looper.prepare()
                // removeCallbacks here also cancels a Sync_Process job that is still in its 2000
                // ms start delay, because that job is the current SyncRunnable.
                if (SyncHandler != null) {
                    SyncHandler!!.removeCallbacks(SyncRunnable!!)
                    // The redraw runs on the thread that owns SyncHandler, so this one ends.
                    Looper.myLooper()!!.quitSafely()
                } else {
                    SyncHandler = Handler()
                }
                SyncRunnable = Runnable {
                    if (mHomeFragment[PAGE_TRUCK_FRONT] != null) {
                        if (mTruck[1]!!.Enable) {
                            mHomeFragment[PAGE_TRUCK_FRONT]!!.onPositionChange(mTruck[1])
                            // Wheels 1 to 16 are scanned, so Tire must hold index 16. Front wheel
                            // numbers above 3 are lowered by two before they reach the fragment
                            // and the notification id, so wheel 5 becomes 3. A disabled wheel only
                            // has its notification cancelled.
                            for (i in 1..16) {
                                if (mTruck[1]!!.Tire[i].enable) {
                                    mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireChange(
                                        mTruck[1],
                                        if (i > 3) i - 2 else i
                                    )
                                    mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireAlarm(
                                        mTruck[1],
                                        if (i > 3) i - 2 else i
                                    )
                                    mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireOdd(
                                        mTruck[1],
                                        if (i > 3) i - 2 else i
                                    )
                                } else {
                                    notifyManager!!.cancel(if (i > 3) i - 2 else i)
                                }
                            }
                        }
                    }
                    if (mHomeFragment[PAGE_TRUCK_REAR] != null) {
                        if (mTruck[2]!!.Enable) {
                            mHomeFragment[PAGE_TRUCK_REAR]!!.onPositionChange(mTruck[2])
                            // Rear wheels keep their number unchanged for both the fragment calls
                            // and the notification id.
                            for (i in 1..16) {
                                if (mTruck[2]!!.Tire[i].enable) {
                                    mHomeFragment[PAGE_TRUCK_REAR]!!.onTireChange(
                                        mTruck[2],
                                        i
                                    )
                                    mHomeFragment[PAGE_TRUCK_REAR]!!.onTireAlarm(
                                        mTruck[2],
                                        i
                                    )
                                    mHomeFragment[PAGE_TRUCK_REAR]!!.onTireOdd(
                                        mTruck[2],
                                        i
                                    )
                                } else {
                                    notifyManager!!.cancel(i)
                                }
                            }
                        }
                    }
                    SyncHandler = null
                    SyncFlag = true
                    Looper.myLooper()!!.quitSafely()
                }
                SyncHandler!!.post(SyncRunnable!!)
                Looper.loop()
            } catch (e: Exception) {
                Log.e(TAG, "TireShowUi_Sync: ", e)
            }
        }.start()
    }

    /**
     * The scan callback is installed first so that connection events reach this activity. If the
     * service has no link yet, ReplyConnect starts a scan. If a link is already open, the sync
     * dialog is shown and Sync_Process starts immediately; ServiceConnection callbacks run on the
     * main thread, so the dialog is built directly.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            bleService = (iBinder as Service_BLE.LocalBinder).getService()
            bleService!!.setScanCallback(callback)
            if (!bleService!!.mConnected) {
                ReplyConnect()
            } else {
                mProgress = ProgressDialog(
                    this@Activity_HomeScreen,
                    R.style.ProcessDialog
                )
                mProgress!!.setMessage(getString(R.string.syncing))
                mProgress!!.isIndeterminate = true
                mProgress!!.setCancelable(false)
                mProgress!!.show()
                Sync_Process()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {

            bleService = null
        }
    }
    private val callback: Service_BLE.Callback = object : Service_BLE.Callback {
        override fun onConnecting() {

        }

        // Rebuilds the screen from scratch: it inflates the layout, runs SetUI, reattaches the
        // same adapter, reapplies the engineer-mode page set, and reloads fresh trucks from
        // Truck_App. ReplyConnect then scans again. It is skipped once onDestroy has begun.
        override fun onDisConnected() {
            if(ActivityFinish) return
            setContentView(R.layout.activity_home_screen)
            SetUI()
            mHomeViewPager = findViewById<View>(R.id.viewpager_home_screen) as ViewPager
            mHomeViewPager!!.setAdapter(mHomeFragmentAdapter)
            mHomeViewPager!!.addOnPageChangeListener(this@Activity_HomeScreen)
            mHomeViewPager!!.setOffscreenPageLimit(3)
            if (!EngineerMode) ChangeEngineerMode(false)
            mHomeFragmentAdapter!!.notifyDataSetChanged()
            mApp!!.initTruck()
            mTruck[1] = mApp!!.getTruck(1)
            mTruck[2] = mApp!!.getTruck(2)
            ReplyConnect()
        }

        // Clears old notifications, records the link as up, closes the connecting dialog, shows
        // the sync dialog on the UI thread and starts Sync_Process.
        override fun onServicesDiscovered() {
            notifyManager!!.cancelAll()
            mApp!!.RecordBluetoothStatus(true)
            if (mConnectProgress != null) {
                mConnectProgress!!.dismiss()
            }
            runOnUiThread{
                mProgress = ProgressDialog(this@Activity_HomeScreen, R.style.ProcessDialog)
                mProgress!!.setMessage(getString(R.string.syncing))
                mProgress!!.setIndeterminate(true)
                mProgress!!.setCancelable(false)
                mProgress!!.show()
            }
            Sync_Process()
        }

        override fun onConnectFail(msg: String?) {

        }

        override fun onWriteSuccess(characteristic: BluetoothGattCharacteristic) {
        }

        // RSSI is shown only in engineer mode and only while no tire redraw is pending.
        override fun onNewRssi(rssi: Int) {
            if (SyncFlag&&EngineerMode)   mRawDataFragment.setRssiText(rssi)
        }

        // When the hex string of the value is exactly 20 characters, characters 2–3 equal to BF,
        // BD, BE, E3 or EC together with characters 18–19 equal to "0A" mark it as handled and it
        // is recorded by rx_RecordLogData. A handled value, or any value after an untracked write,
        // is only logged. Everything else goes to onReceiveData, so "xxBF…0A" after a tracked
        // write is logged but never parsed.
        override fun onNotify(characteristic: BluetoothGattCharacteristic) {
            Log.e("updateResult",updateResult.toString())
            var result: Boolean
            if (characteristic.getValue() == null) run {result = false}
            else{
                // A null conversion becomes an empty string, which fails the length test and
                // leaves result false.
                val data_log = FormatConvert.ByteToStringbyte(characteristic.getValue()) ?: ""
                result = if (data_log.length == 20) {
                    PublicBeans.rx_dataType(characteristic.getValue())
                    val data_log_TireBF =
                        data_log.substring(2, 4)
                    val data_log_TireBF_OK = if (data_log_TireBF == "BF") {
                        data_log.substring(18, 20) == "0A"
                    } else false
                    val data_log_TireBD =
                        data_log.substring(2, 4)
                    val data_log_TireBD_OK = if (data_log_TireBD == "BD") {
                        data_log.substring(18, 20) == "0A"
                    } else false
                    val data_log_TireBE =
                        data_log.substring(2, 4)
                    val data_log_TireBE_OK = if (data_log_TireBE == "BE") {
                        data_log.substring(18, 20) == "0A"
                    } else false
                    val data_log_TireE3 =
                        data_log.substring(2, 4)
                    val data_log_TireE3_OK = if (data_log_TireE3 == "E3") {
                        data_log.substring(18, 20) == "0A"
                    } else false
                    val data_log_TireEC =
                        data_log.substring(2, 4)
                    val data_log_TireEC_OK = if (data_log_TireEC == "EC") {
                        data_log.substring(18, 20) == "0A"
                    } else false
                    if (data_log_TireBF_OK ||
                        data_log_TireBD_OK ||
                        data_log_TireBE_OK ||
                        data_log_TireE3_OK ||
                        data_log_TireEC_OK                              ) {
                        mApp!!.rx_RecordLogData(data_log)
                        true
                    }else{
                        false
                    }
                }else{
                    false
                }
            }
            if((updateResult == true)&&(result == false)){
                onReceiveData(characteristic.getValue())
            }else{
                if (characteristic.getValue() != null) msgShow(
                    "---RX:" + FormatConvert.StringToByteMsg(
                        FormatConvert.ByteToStringbyte(characteristic.getValue())
                    ) + ",", FormatConvert.DisplayTime()
                )
            }
            // The value is also published as spaceless text in PublicBeans.Rx and passed to the
            // companion command object.
            if (characteristic.getValue() != null) {
                PublicBeans.Rx = FormatConvert.StringToByteMsg(FormatConvert.ByteToStringbyte(characteristic.getValue())).toString().replace(" ","")
                command.rx(FormatConvert.StringToByteMsg(FormatConvert.ByteToStringbyte(characteristic.getValue())).toString())
            }
        }
    }

    /**
     * Serves mFragmentList directly, so edits made by ChangeEngineerMode appear on the next
     * notifyDataSetChanged.
     */
    inner class HomeFragmentAdapter(
        fm: FragmentManager,
        private val fragmentList: List<Fragment>
    ) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        /**
         * POSITION_NONE makes the pager drop and re-add every page on each notifyDataSetChanged,
         * which is how adding or removing the raw-data page takes effect.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

    /**
     * The no-argument Handler binds to the looper of the creating thread, here the main thread
     * from onCreate. APPEND_MESSAGE messages carry their text under INFO_CONTENT and end in
     * appendMsg; other codes are ignored.
     */
    inner class View_Handler(
        activity: Activity
    ) : Handler() {
        private val mActivity: WeakReference<Activity>
        override fun handleMessage(msg: Message) {
            Log.d(TAG, "View_Handler.handleMessage")
            val activity =
                mActivity.get()
            val info = msg.data
            if (info == null) {
                Log.d(TAG, "ViewHandler handled a message without information")
                return
            }
            when (msg.what) {
                APPEND_MESSAGE -> {
                    val sb = info.getCharSequence(INFO_CONTENT)
                    if (sb != null) {
                        appendMsg(sb)
                    }
                }
            }
        }

        init {
            mActivity = WeakReference(activity)
        }
    }

    /**
     * Registers ReceiverCmd for exactly the actions it dispatches on. RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out. onDestroy unregisters the receiver.
     */
    private fun init_ifilter() {
        val filter = IntentFilter()
        filter.addAction("android.intent.action.com.success")
        filter.addAction("android.intent.action.receive_cmd")
        filter.addAction("android.intent.action.receive_fail")
        filter.addAction("android.intent.action.send.again")
        filter.addAction("position_check")
        filter.addAction("Tire_alarm")
        filter.addAction("Tire_odd")
        filter.addAction("Tire_receive")
        filter.addAction("id_check")
        filter.addAction("pre_unit")
        filter.addAction("tem_unit")
        filter.addAction("Cmd Setting")
        filter.addAction("Engineer_Mode")
        mReceiverCmd = ReceiverCmd()
        ContextCompat.registerReceiver(
            this,
            mReceiverCmd,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Dispatches on the action string. Most branches build a Cmd from a byte-array extra, use
     * getdataCar (1 or 2) to pick the truck, and read getdatabyte(1) as the command type and
     * getdatabyte(3) as the wheel. A missing extra makes !! throw.
     */
    inner class ReceiverCmd : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "ReceiverCmd.onReceive")
            val bundle = intent.extras
            when (intent.action?:"") {
                "Tire_receive" -> {
                    val truck_notice = bundle!!.getByteArray("Truck_Notice")
                    val mCmd = Cmd(truck_notice)
                    val wheel = mCmd.getdatabyte(3)
                    if (mCmd.getdataCar() == 1.toByte()) {
                        mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireChange(mTruck[1], wheel.toInt())
                    } else if (mCmd.getdataCar() == 2.toByte()) {
                        mHomeFragment[PAGE_TRUCK_REAR]!!.onTireChange(mTruck[2], wheel.toInt())
                    }
                    // Tire_receive also rebroadcasts the wheel number as "truck.alarm.notify" and
                    // records the command through Truck_App.
                    val i = Intent("truck.alarm.notify")
                    i.putExtra("Truck_Notice", wheel.toInt())
                    sendBroadcast(i)
                    //Save log to Database
                    mApp!!.RecordLogData(mCmd)
                }
                "Tire_alarm" -> {
                    val truck_notice = bundle!!.getByteArray("Truck_Notice")
                    val mCmd = Cmd(truck_notice)
                    val wheel = mCmd.getdatabyte(3)
                    if (mCmd.getdataCar() == 1.toByte()) {
                        mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireAlarm(mTruck[1], wheel.toInt())
                    } else if (mCmd.getdataCar() == 2.toByte()) {
                        mHomeFragment[PAGE_TRUCK_REAR]!!.onTireAlarm(mTruck[2], wheel.toInt())
                    }
                }
                "Tire_odd" -> {
                    val truck_notice = bundle!!.getByteArray("Truck_Notice")
                    val mCmd = Cmd(truck_notice)
                    val wheel = mCmd.getdatabyte(3)
                    if (mCmd.getdataCar() == 1.toByte()) {
                        mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireOdd(mTruck[1], wheel.toInt())
                    } else if (mCmd.getdataCar() == 2.toByte()) {
                        mHomeFragment[PAGE_TRUCK_REAR]!!.onTireOdd(mTruck[2], wheel.toInt())
                    }
                }
                "position_check" -> {
                    val truck_notice = bundle!!.getByteArray("Truck_Notice")
                    val mCmd = Cmd(truck_notice)
                    if (mCmd.getdataCar() == 1.toByte()) {
                        mHomeFragment[PAGE_TRUCK_FRONT]!!.onPositionChange(mTruck[1])
                    } else if (mCmd.getdataCar() == 2.toByte()) {
                        mHomeFragment[PAGE_TRUCK_REAR]!!.onPositionChange(mTruck[2])
                    }
                    // A position change marks a tire redraw as pending for TireShowUi_Sync.
                    SyncFlag = false
                }
                "android.intent.action.send.again" -> {
                    // Resends the raw bytes straight to the service without CmdSequenceHandler
                    // tracking and without changing updateResult.
                    val tx = bundle!!.getByteArray("TX_Cmd_Process")
                    bleService!!.writeRxChar(tx!!)
                    msgShow(
                        "---TX:" + FormatConvert.StringToByteMsg(
                            FormatConvert.ByteToStringbyte(tx)
                        ) + ",", FormatConvert.DisplayTime() + "---"
                    )
                }
                "android.intent.action.receive_fail" -> {

                    // Stores the last command memory as failed, then decides by the failed
                    // command's type. 0xD0 to car 1 returns without releasing the latch, so that
                    // sync step waits its full 10000 ms. 0xD0 to car 2, and any 0xED or 0xE0,
                    // release the wait. Any other type during a sync sets SyncFailFlag.
                    MysqDatabase.InsertMemory_Command(PublicBeans.command_Memory(),"fail",true)
                    val txCmd = bundle!!.getByteArray("TX_Cmd_Process")
                    val mCmd = Cmd(txCmd!!)
                    val mCmdType = mCmd.getdatabyte(1)
                    if (mCmdType == 0xD0.toByte()) {
                        if (mCmd.getdataCar() == 1.toByte()) {
                            Log.e("appendMsg_RECEIVE_FAIL", "找不到前車，終止連線")
                            return
                        } else if (mCmd.getdataCar() == 2.toByte()) {
                            if (mWait != null) mWait!!.countDown()
                        }
                    } else if (mCmdType == 0xED.toByte() || mCmdType == 0xE0.toByte()) {
                        if (mWait != null) mWait!!.countDown()
                    } else {
                        if (SyncHandler != null) {
                            SyncFailFlag = true
                        }
                    }
                }
                "Cmd Setting" -> {
                    val cmd_tx = bundle!!.getByteArray("Cmd")
                    val cmd = Cmd(cmd_tx!!)
                    write(cmd.getdata(), true)
                    msgShow(
                        "---TX:" + FormatConvert.StringToByteMsg(FormatConvert.ByteToStringbyte(cmd.getdata())) + ",",
                        FormatConvert.DisplayTime() + "---"
                    )
                }
                "android.intent.action.receive_cmd" -> {
                    // A reply of type 0xE0 or 0xB0 marks truck 2 enabled, which steers the branch
                    // in Sync_Process. Every reply is then merged into truck 2 through
                    // setTruck_Info.
                    val rxcommand = bundle!!.getByteArray("RX_Cmd_Process")
                    val mCmd = Cmd(rxcommand!!)
                    Log.e(
                        "appendMsg_CMD_RECEIVE",
                        PublicBeans.bytetoHexString(mCmd.getdataCar())
                            .toString() + "," + PublicBeans.bytetoHexString(mCmd.getdatabyte(1))
                            .toString() + "," + PublicBeans.bytetoHexString(0xE0.toByte())
                    )
                    val mCmdType = mCmd.getdatabyte(1)
                    if (mCmdType == 0xE0.toByte() || mCmdType == 0xB0.toByte()) {
                        mTruck[2]!!.Enable = true
                        if (mCmd.getdata().size == 10) {
                            mCmd.getdatabyte(2)
                            mCmd.getdatabyte(3)
                            mCmd.getdatabyte(4)
                            mCmd.getdatabyte(5)
                        }
                    } else if (mCmdType == 0xBB.toByte() || mCmdType == 0xBA.toByte()) {
                        val datalen = mCmd.getdata().size
                    }
                    mTruck[2]!!.setTruck_Info(mCmd)
                }
                "id_check" -> {
                    // A 0xE0 notice about car 2 releases the current wait early when truck 2 is
                    // still disabled and its text is "----" or empty. PublicBeans.carID is
                    // refreshed from truck 2's ID whenever truck 2 is enabled. Types 0xB1 and 0xB3
                    // mark a redraw as pending.
                    val truck_notice = bundle!!.getByteArray("Truck_Notice")
                    val mCmd = Cmd(truck_notice)
                    if (mCmd.getdatabyte(1) == 0xE0.toByte()) {
                        if (mCmd.getdataCar() == 2.toByte()) {
                            if (!mTruck[2]!!.Enable) {
                                if ((mTruck[2].toString() == "----" || mTruck[2].toString() == "") && mWait != null) {
                                    mWait!!.countDown()
                                }
                            }
                        }
                        if (mTruck[2]!!.Enable) {
                            val ID = mTruck[2]!!.Truck_ID
                            PublicBeans.carID = FormatConvert.convertASCII(ID)
                        }
                    } else if ((mCmd.getdatabyte(1) == 0xB1.toByte()) || (mCmd.getdatabyte(1) == 0xB1.toByte()) || (mCmd.getdatabyte(
                            1
                        ) == 0xB3.toByte())
                    ) {
                        SyncFlag = false
                    }
                }
                "pre_unit" -> {
                    // The tire page is always refreshed; the call for the rear truck runs only
                    // when truck 2 is enabled.
                    mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireUnitChange(mTruck[1], "pre_unit")
                    if (mTruck[2]!!.Enable) {
                        mHomeFragment[PAGE_TRUCK_REAR]!!.onTireUnitChange(mTruck[2], "pre_unit")
                    }
                }
                "tem_unit" -> {
                    mHomeFragment[PAGE_TRUCK_FRONT]!!.onTireUnitChange(mTruck[1], "tem_unit")
                    if (mTruck[2]!!.Enable) {
                        mHomeFragment[PAGE_TRUCK_REAR]!!.onTireUnitChange(mTruck[2], "tem_unit")
                    }
                }
                "android.intent.action.com.success" -> {
                    // Acts by type. 0xE0 or 0xB0 publishes truck 2's ID as ASCII. 0xBB or 0xBA
                    // stores characters 6–13 of the hex string in PublicBeans.wheel. 0xB9 or 0xB8
                    // copies truck 2's high-pressure, low-pressure and high-temperature limits
                    // into PublicBeans.unit. Every success is stored and releases the current
                    // wait, so the sync moves to its next step.
                    val rxData = bundle!!.getByteArray("RX_Cmd_Process")
                    val mCmd = Cmd(rxData!!)
                    Log.e("appendMsg_CMD_SUCCESS", FormatConvert.ByteToStringbyte(mCmd.getdata()))
                    val mCmdType = mCmd.getdatabyte(1)
                    if (mCmdType == 0xE0.toByte() || mCmdType == 0xB0.toByte()) {
                        val ID = mTruck[2]!!.Truck_ID
                        PublicBeans.carID = FormatConvert.convertASCII(ID)
                    } else if (mCmdType == 0xBB.toByte() || mCmdType == 0xBA.toByte()) {
                        val rxcommand = FormatConvert.ByteToStringbyte(mCmd.getdata())
                        val ID = rxcommand.substring(6, 14)
                        PublicBeans.wheel = ID
                    } else if(mCmdType == 0xB9.toByte() ||mCmdType == 0xB8.toByte()){
                        val unit= HashMap<String, Int>()
                        unit.put("high_pre",mTruck[2]!!.high_pre)
                        unit.put("low_pre",mTruck[2]!!.low_pre)
                        unit.put("high_tem",mTruck[2]!!.high_tem)
                        PublicBeans.unit = unit
                    }
                    //Save log to Database
                    MysqDatabase.InsertMemory_Command(PublicBeans.command_Memory(),"success",true)
                    if (mWait != null) {
                        mWait!!.countDown()
                    }
                }
                "Engineer_Mode" -> {
                    // Applies the new mode to the pages and tabs and clears SyncFlag so the next
                    // TireShowUi_Sync call redraws.
                    EngineerMode = bundle!!.getBoolean("Engineer_Mode",false)
                    ChangeEngineerMode(EngineerMode)
                    SyncFlag = false
                }
            }
        }
    }

    /**
     * The size checks make repeated calls leave the list unchanged: the raw-data fragment is added
     * only when the list holds just the tire page, and removed only when both pages are present.
     */
    private fun ChangeEngineerMode(it: Boolean) {
        if (it){
            rawdata_tab!!.setVisibility(View.VISIBLE)
            PAGE_RAW_DATA = 1
            if (mFragmentList.size == 1) mFragmentList.add(mRawDataFragment)
        }else{
            rawdata_tab!!.setVisibility(View.GONE)
            PAGE_RAW_DATA = 1
            if (mFragmentList.size == 2) mFragmentList.remove(mRawDataFragment)
        }
        mHomeFragmentAdapter!!.notifyDataSetChanged()
    }

    /**
     * Shows a non-cancelable connecting dialog, which onServicesDiscovered dismisses. Its button
     * gives up, clears the saved truck and finishes with RESULT_REMOTE_DISCONNECT. The scan for
     * the stored device name starts on the calling thread. The method does nothing while no
     * service is bound.
     */
    private fun ReplyConnect() {
        if (bleService == null) return
        runOnUiThread {
            mConnectProgress =
                ProgressDialog(this@Activity_HomeScreen, R.style.ProcessDialog)
            mConnectProgress!!.setMessage(getString(R.string.connecting))
            mConnectProgress!!.setIndeterminate(true)
            mConnectProgress!!.setCancelable(false)
            mConnectProgress!!.setButton(
                ProgressDialog.BUTTON_NEGATIVE,
                getString(R.string.connect_other_device_btn)
            ) { dialog, which ->
                mApp!!.ClearSaveTruck()
                setResult(ShowTruckActivity.RESULT_REMOTE_DISCONNECT)
                finish()
            }
            mConnectProgress!!.show()
        }
        bleService!!.ScanBindDevice(mApp!!.loadTruckBleName())
    }

    companion object {
        const val TAG = "Activity_HomeScreen"
        const val CMD_SETTING = "Cmd Setting"
        /**
         * The intent extra key for the BluetoothDevice that onCreate reads into mDevice.
         */
        const val CHOSEN_DEVICE = "Chosen Device"
        /**
         * The what-code that View_Handler turns into an appendMsg call.
         */
        private const val APPEND_MESSAGE = 0x1000
        private const val MAX_LINES = 500
        /**
         * The car numbers carried by getdataCar, matching the mTruck indexes.
         */
        const val TRUCK_FRONT: Byte = 1
        const val TRUCK_REAR: Byte = 2


        private const val INFO_CONTENT = "the_information_body"
        private const val MENU_CLEAR = 0x501
        private const val PAYLOAD_MAX = 20
        var countx = 0
        @JvmField
        var getInstance: Activity_HomeScreen? = null
        /**
         * Filled from the CHOSEN_DEVICE extra in onCreate and cleared in onDestroy.
         */
        var mDevice: BluetoothDevice? = null
        /**
         * Receives the text of every notified value from onNotify. All four callbacks of this
         * default object are empty, so that text goes nowhere unless another C_Command is
         * assigned.
         */
        var command: C_Command = object : C_Command {


            override fun rx(textMsg: String) {
            }

            override fun tx(textMsg: String) {
            }

            override fun text(textMsg: String) {
            }

            override fun times(date_times: String) {
            }


        }
    }
}
