/*
 * Lets the user pick which of 16 tire positions are enabled for one truck and sends that choice as
 * a command broadcast. onCreate reads the truck number from the intent, loads that truck's
 * Truck_Info from the application and checks the toggle of each enabled tire. The agree button
 * packs the toggles into four bytes of a command built from 0xAA and the truck number, broadcasts
 * it as "Cmd Setting" within the package and shows a progress dialog. ReceiverCmd then answers
 * incoming 0xBA commands and drives the failure or completion dialogs, and onDestroy releases the
 * EventBus registration, the handler and the receiver.
 */
package com.evrevel.ht471a.Setting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ToggleButton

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
import com.evrevel.orange_tpms_library.HT430BLE.Cmd
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Activity_Position_Setting : AppCompatActivity() {

    private lateinit var mToolbar: Toolbar
    private lateinit var mReceiverCmd: ReceiverCmd
    private lateinit var mDialog: SettingDialog
    private lateinit var Truck: Truck_Info
    /**
     * Truck number taken from the intent; it selects the Truck_Info, hides positions 2 and 3 when
     * it is 1, and is passed to readyTXCmd.
     */
    private var Setting_Truck: Byte = 0

    /**
     * Sized 17 so tire position n sits at index n; index 0 stays null, and every loop here covers
     * only 1 to 16.
     */
    private val TireToggle : Array<ToggleButton?> = Array<ToggleButton?>(17){null}
    private lateinit var mCmdHandler: CmdSequenceHandler


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_position_setting)
        // Registered before SetUi so the ClassEvent posted there also reaches this activity's own
        // onStringEvent.
        EventBus.getDefault().register(this)

        SetWindows()
        SetUi()

        val bundle = intent.extras
        // Throws if the activity is started without extras; getInt yields 0 when "Truck" is
        // absent.
        Setting_Truck = (bundle!!.getInt("Truck")).toByte()
        Truck = (this.application as Truck_App).getTruck(Setting_Truck.toInt())
        // Must run after SetUi, since it dereferences the toggles that SetUi fills in.
        Sync_position()

        mCmdHandler = CmdSequenceHandler(this)

        init_ifilter()
        mDialog = SettingDialog(this)
    }


    /**
     * Hides the navigation bar in sticky immersive mode on API 21 and above.
     */
    private fun SetWindows(){
        if (Build.VERSION.SDK_INT >= 21) {
            val decorView = window.decorView
            val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = option
        }
    }
    private fun SetUi(){

        //Init Language setting
        OrangeLanguage.LoadLanguage(this)
        val event = ClassEvent()
        event.msg = "do it"
        // Posted on the main thread with this activity already registered, so onStringEvent runs
        // at once and relabels the views in the loaded language.
        EventBus.getDefault().post(event)


        mToolbar = findViewById(R.id.position_setting)
        mToolbar.setTitle(R.string.configuration)
        setSupportActionBar(mToolbar)
        mToolbar.setNavigationIcon(R.drawable.portrait_tab_006)
        mToolbar.setNavigationOnClickListener{
            this.startActivity(Intent(this, Activity_Setting::class.java))
            finish()
        }

        TireToggle[1] = findViewById(R.id.position1)
        TireToggle[2] = findViewById(R.id.position2)
        TireToggle[3] = findViewById(R.id.position3)
        TireToggle[4] = findViewById(R.id.position4)
        TireToggle[5] = findViewById(R.id.position5)
        TireToggle[6] = findViewById(R.id.position6)
        TireToggle[7] = findViewById(R.id.position7)
        TireToggle[8] = findViewById(R.id.position8)
        TireToggle[9] = findViewById(R.id.position9)
        TireToggle[10] = findViewById(R.id.position10)
        TireToggle[11] = findViewById(R.id.position11)
        TireToggle[12] = findViewById(R.id.position12)
        TireToggle[13] = findViewById(R.id.position13)
        TireToggle[14] = findViewById(R.id.position14)
        TireToggle[15] = findViewById(R.id.position15)
        TireToggle[16] = findViewById(R.id.position16)

    }

    private fun Sync_position(){
        for(i in 1 until 17){
            // Only ever sets true, so the toggle of a disabled tire keeps its state from the
            // layout.
            if (Truck.Tire[i].enable) TireToggle[i]!!.isChecked = true
        }
        // For truck 1, positions 2 and 3 are hidden and unchecked, so onClickAgree always reports
        // them as off for that truck.
        if (Setting_Truck.toInt() == 1){
            TireToggle[2]!!.visibility = View.INVISIBLE
            TireToggle[2]!!.isChecked = false
            TireToggle[3]!!.visibility = View.INVISIBLE
            TireToggle[3]!!.isChecked = false
        }
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied whenever focus returns, for example after a dialog closes, so the bars stay
        // hidden.
        if(hasFocus){SetWindows()}
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Drops queued work on the command handler so none of it runs once the activity is gone.
        mCmdHandler.removeCallbacksAndMessages(null)
        unregisterReceiver(mReceiverCmd)
    }

    private fun init_ifilter(){
        val iFilter = IntentFilter()
        iFilter.addAction("android.intent.action.receive_fail")
        iFilter.addAction("android.intent.action.receive_cmd")
        iFilter.addAction("android.intent.action.com.success")
        iFilter.addAction("id_check")
        mReceiverCmd = ReceiverCmd()
        // Registered as not exported, so only broadcasts sent from within the app reach
        // ReceiverCmd.
        ContextCompat.registerReceiver(this, mReceiverCmd, iFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_home_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val settings = menu.findItem(R.id.action_settings)
        // The settings entry of the shared menu is hidden here; returning true keeps the menu
        // displayed.
        settings.isVisible = false
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        when(id){
            R.id.action_home_screen ->{
                this.startActivity(Intent(this, Activity_HomeScreen::class.java))
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(event: ClassEvent){
        Log.d("test", "LangeChangeActivity got message:" + event)
        // Walks the whole content view so that every label is updated to the current language.
        ViewUtil.updateViewLanguage(findViewById<View>(android.R.id.content))
    }

    inner class ReceiverCmd : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            when(intent.action){
                "android.intent.action.receive_cmd" -> {
                    val cmd = Cmd(extras!!.getByteArray("RX_Cmd_Process"))
                    // Answers an incoming 0xBA command by rewriting byte 1 to 0xC1 and
                    // rebroadcasting it; ReadyCmd runs after the edit so the outgoing data is
                    // prepared from the changed bytes.
                    if(cmd.getdatabyte(1) == 0XBA.toByte()){
                        cmd.setdata(1, 0XC1.toByte())
                        cmd.ReadyCmd()
                        val intents = Intent("Cmd Setting")
                        intents.setPackage(this@Activity_Position_Setting.packageName)
                        intents.putExtra("Cmd", cmd.getdata())
                        this@Activity_Position_Setting.sendBroadcast(intents)
                    }
                }
                "position_check" -> {

                }
                "android.intent.action.receive_fail" -> {
                    val cmd = Cmd(extras!!.getByteArray("TX_Cmd_Process"))
                    // Only a failed 0xAA command, the one built by onClickAgree, brings up the
                    // failure dialog.
                    if(cmd.getdatabyte(1) == 0XAA.toByte()){
                        mDialog.ShowFailureDialog()
                    }
                }
                "android.intent.action.com.success" -> {
                    val cmd = Cmd(extras!!.getByteArray("RX_Cmd_Process"))
                    // A 0xBA reply counts as success: the completion dialog is shown, then the
                    // dialog's ActivityFinish is called.
                    if(cmd.getdatabyte(1) == 0XBA.toByte()){
                        mDialog.ShowCompleteDialog()
                        mDialog.ActivityFinish()
                    }
                }
            }
        }
    }


    fun onClickAgree(v: View){
        // Command header comes from the handler with 0xAA and the truck number; data bytes 3 to 6
        // are then filled, one per group of four positions.
        val cmd = Cmd(mCmdHandler.readyTXCmd(0XAA.toByte(), Setting_Truck))
        var i = 0
        while (i < 4){
            var positionMask : Byte = 0
            var count = 0
            // each group of four positions, highest position first
            for(j in 4 downTo 1){
                // i from 0 to 3 and j from 4 to 1 give positions 1 to 16, and each is read once.
                if (TireToggle[i * 4 + j]!!.isChecked) {
                    count++
                    positionMask = (positionMask + 1).toByte()
                }
                // Shifting after every position, the last one included, leaves position 4 in bit 4
                // down to position 1 in bit 1, with bit 0 always 0.
                positionMask = (positionMask.toInt() shl 1).toByte()
            }
            // upper nibble: enabled-position mask, lower nibble: enabled count
            cmd.setdata(i + 3, ((positionMask.toInt() shl 3).toByte() + count.toByte()).toByte())
            i++
        }
        // Called only after all four data bytes are set, so the broadcast carries the finished
        // command.
        cmd.ReadyCmd()
        val intent = Intent("Cmd Setting")
        intent.setPackage(packageName)
        intent.putExtra("Cmd", cmd.getdata())
        sendBroadcast(intent)
        // Progress dialog stays up until ReceiverCmd reports failure or success.
        mDialog.ShowProcessDialog(true)

    }
}
