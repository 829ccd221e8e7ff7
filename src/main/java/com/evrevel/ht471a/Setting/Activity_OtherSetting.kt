/*
 * Shows the app and firmware versions and two saved switches, keep screen and engineer mode,
 * stored in the private "Other_Setting" preferences. onCreate finds the views, reads the
 * preferences and restores both switches. Engineer-mode changes go through setEngineerMode, which
 * updates the switch, shows or hides the engineer row and the second firmware row, commits the
 * flag and broadcasts it. Language text comes over EventBus: onCreate registers and posts a
 * ClassEvent, and onStringEvent relabels the views. onDestroy undoes both the EventBus and
 * receiver registrations made in onCreate, so the two must stay paired.
 */
package com.evrevel.ht471a.Setting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.PublicBeans
import com.evrevel.ht471a.R
import com.evrevel.ht471a.ShowTruckActivity
import com.evrevel.ht471a.Truck_App
import com.evrevel.languagesetting.ClassEvent
import com.evrevel.languagesetting.OrangeLanguage
import com.evrevel.languagesetting.util.ViewUtil
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Activity_OtherSetting : AppCompatActivity() {
    /**
     * Uptime stamps of the last five taps on engineer_open, with the oldest at index 0. All start
     * at zero, so the tap check cannot pass until five real taps are recorded.
     */
    private val mHits = LongArray(5)
    private var Engineer: Switch? = null
    private var EngineerMode: RelativeLayout? = null
    private var KeepScreen: Switch? = null

    private var mToolbar: Toolbar? = null
    private var mApp: Truck_App? = null
    private var FW_ver_text: TextView? = null
    private var FW2_ver_text: TextView? = null
    private var Fw2Layout: RelativeLayout? = null
    private var SW_ver_text: TextView? = null
    private var device_name_text: TextView? = null
    private var Software_serial_text: TextView? = null
    private var mReceiver: Receiver? = null
    inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.action
        }
    }

    /**
     * The filter has no actions. The receiver kept in mReceiver is the one onDestroy unregisters.
     */
    private fun init_ifilter() {
        val iFilter = IntentFilter()
        mReceiver = Receiver()
        registerReceiver(mReceiver, iFilter)
    }
    /**
     * Assigned in onCreate before any listener is attached, so the click handlers and
     * setEngineerMode can rely on it.
     */
    private lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_setting)

        // Registering before the post below lets this activity's own onStringEvent receive the
        // language message.
        EventBus.getDefault().register(this)
        OrangeLanguage.LoadLanguage(this)

        //LANGUAGE INIT
        val msg = ClassEvent()
        msg.msg = "do it"
        EventBus.getDefault().post(msg)
        pref=getSharedPreferences(OTHER_SETTING, Context.MODE_PRIVATE)

        mToolbar = findViewById<Toolbar>(R.id.toobar_other_setting)
        mToolbar!!.setTitle(R.string.other_setting)
        setSupportActionBar(mToolbar)
        mToolbar!!.setNavigationIcon(R.drawable.portrait_tab_006)
        // Going back starts Activity_Setting and finishes this screen instead of popping the back
        // stack.
        mToolbar!!.setNavigationOnClickListener{
            val intent = Intent(this,Activity_Setting::class.java)
            startActivity(intent)
            finish()
        }


        KeepScreen=findViewById<Switch>(R.id.switch_keep_screen)
        // Thumb _n marks on and _h marks off, and onClickOtherSetting and setEngineerMode use the
        // same pairing. Each change is committed synchronously.
        KeepScreen!!.setOnCheckedChangeListener{ _, isChecked ->
            if(isChecked){
                pref.edit().putBoolean(HOMESCREEN_KEEP, true).commit()
                KeepScreen!!.setThumbResource(R.drawable.portrait_btn_022_n)
            } else {
                pref.edit().putBoolean(HOMESCREEN_KEEP, false).commit()
                KeepScreen!!.setThumbResource(R.drawable.portrait_btn_022_h)
            }
        }

        // Setting true fires the listener above, which rewrites true and sets the on thumb. When
        // the stored value is false nothing runs and the layout's default thumb stays.
        if(pref.getBoolean(HOMESCREEN_KEEP, false)){
            KeepScreen!!.isChecked = true
        }

        EngineerMode=findViewById<RelativeLayout>(R.id.engineer_mode)

        Engineer=findViewById<Switch>(R.id.switch_engineer_mode)

        // A checked-change listener fires only when the state really changes. So setEngineerMode
        // setting isChecked to the value that triggered it does not loop back here.
        Engineer!!.setOnCheckedChangeListener{ _, isChecked ->
            if(isChecked){
                setEngineerMode(true)
            } else {
                setEngineerMode(false)
            }
        }

        FW_ver_text=findViewById<TextView>(R.id.fw_ver_text)
        mApp=application as Truck_App
        // Slots 1 and 2 are read. A version is shown only when its slot is Enable, otherwise the
        // layout text stays.
        val truck: Truck_Info = mApp!!.getTruck(1)
        if(truck.Enable) {
            FW_ver_text!!.text =truck.Firmware_Ver
        }
        FW2_ver_text=findViewById<TextView>(R.id.fw2_ver_text)
        Fw2Layout=findViewById<RelativeLayout>(R.id.fw2_layout)
        val truck2: Truck_Info = mApp!!.getTruck(2)
        if(truck2.Enable){
            FW2_ver_text!!.text =truck2.Firmware_Ver
        }

        SW_ver_text=findViewById<TextView>(R.id.sw_ver_text)
        try {
            // Reads this app's own versionName. If the lookup fails, the stack trace is printed
            // and the text is left unchanged.
            val sw_pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            SW_ver_text!!.text = sw_pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        device_name_text = findViewById<TextView>(R.id.device_name_text)
        device_name_text!!.text = PublicBeans.serialNumber

        Software_serial_text = findViewById<TextView>(R.id.software_serial_text)
        Software_serial_text!!.text = PublicBeans.systemUID

        init_ifilter()

        // When the stored flag is false the rows are hidden first. setEngineerMode(Mode) still
        // runs either way, so every onCreate re-commits the stored flag and sends the broadcast
        // again.
        val Mode : Boolean = pref.getBoolean(ENGINEER_MODE_ENABLE, false)
        if(!Mode) {
            Engineer!!.isChecked = false
            EngineerMode!!.visibility = View.GONE
            Fw2Layout!!.visibility = View.GONE
        }
        setEngineerMode(Mode)

    }

    /**
     * Chooses the action by the id of the clicked view.
     */
    fun onClickOtherSetting(v: View) {
        when(v.id) {
            R.id.engineer_mode -> {
                    // Tapping the row flips engineer mode, the same as flipping the switch.
                    if(Engineer!!.isChecked)
                    {
                        setEngineerMode(false)
                    }
                    else{
                        setEngineerMode(true)
                    }
            }

            R.id.language -> {
                startActivity(Intent(this@Activity_OtherSetting, Activity_Language_Setting::class.java))
            }

            R.id.setting_keep_screen -> {
                    // Changing isChecked here also fires the KeepScreen listener, which commits
                    // the preference.
                    if(KeepScreen!!.isChecked)
                    {
                        KeepScreen!!.isChecked = false
                        KeepScreen!!.setThumbResource(R.drawable.portrait_btn_022_h)
                    }
                    else{
                        KeepScreen!!.isChecked = true
                        KeepScreen!!.setThumbResource(R.drawable.portrait_btn_022_n)
                    }
            }

            R.id.engineer_open -> {
                    if(!Engineer!!.isChecked) {
                        // Five taps within two seconds enable engineer mode
                        System.arraycopy(mHits, 1, mHits, 0, mHits.size - 1)
                        mHits[mHits.size - 1] = SystemClock.uptimeMillis()
                        if (mHits[0] >= SystemClock.uptimeMillis() - 2000) {
                            Toast.makeText(this, "You have enabled Engineer Mode", Toast.LENGTH_LONG).show()
                            setEngineerMode(true)
                        }
                    }
            }
        }
    }

    /**
     * Sets the switch, both row visibilities and the thumb, commits the preference, and broadcasts
     * the new value.
     */
    private fun setEngineerMode(isEnable: Boolean)
    {
        if(isEnable) {
            EngineerMode!!.visibility = View.VISIBLE
            Engineer!!.setThumbResource(R.drawable.portrait_btn_022_n)
            Engineer!!.isChecked = true
            Fw2Layout!!.visibility = View.VISIBLE
            pref.edit().putBoolean(ENGINEER_MODE_ENABLE,true).commit()
            sendModeBroadcast(ENGINEER_MODE_ENABLE,true)
        }
        else{
            Engineer!!.isChecked = false
            Engineer!!.setThumbResource(R.drawable.portrait_btn_022_h)
            pref.edit().putBoolean(ENGINEER_MODE_ENABLE,false).commit()
            sendModeBroadcast(ENGINEER_MODE_ENABLE,false)
            EngineerMode!!.visibility = View.GONE
            Fw2Layout!!.visibility = View.GONE
        }
    }

    private fun sendModeBroadcast( action: String, Mode:Boolean) {
        // The action string is ENGINEER_MODE_ENABLE, and the extra key "Engineer_Mode" has the
        // same text.
        val intent = Intent(action)
        intent.putExtra("Engineer_Mode",Mode)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Must match the registration made in init_ifilter during onCreate.
        unregisterReceiver(mReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val option_menu = menuInflater
        option_menu.inflate(R.menu.menu_home_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val target_item = menu.findItem(R.id.action_settings)
        // Hides action_settings from the shared home-screen menu. Returning true keeps the menu
        // displayed.
        target_item.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == R.id.action_home_screen) {
            // Home opens Activity_HomeScreen only when truck slot 1 is enabled, otherwise
            // ShowTruckActivity. Either way this screen finishes.
            if (mApp!!.getTruck(1).Enable) {
                startActivity(Intent(this, Activity_HomeScreen::class.java))
            } else {
                startActivity(Intent(this, ShowTruckActivity::class.java))
            }
            this.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(msg: ClassEvent) {
        Log.d("test", "LangeChangeActivity got message:$msg")
        val rootView = findViewById<View>(android.R.id.content)
        ViewUtil.updateViewLanguage(rootView)
    }
    companion object {
        /**
         * The preferences file name and two keys. ENGINEER_MODE_ENABLE also serves as the
         * broadcast action.
         */
        const val OTHER_SETTING="Other_Setting"
        const val ENGINEER_MODE_ENABLE="Engineer_Mode"
        const val HOMESCREEN_KEEP="HomeScreen_Keep"
    }
}
