/*
 * Lets the user set one truck's TPMS alarm limits (high pressure, low pressure, high temperature),
 * the display units and alert notifications, and sends the limits to the device as a command
 * broadcast. Three seek bars hold each limit as a step index. Their listeners turn the index into
 * a raw value and show it in the chosen unit, using the static unit_rat and tem_unit that
 * PreUnitChange and TemUnitChange set and save in SharedPreferences. The setting_ fields mark that
 * a limit was touched. If one is set, leaving opens RequestDialog, and a yes answer in
 * onActivityResult builds and broadcasts the 0xa8 command. ReceiverCmd then follows the reply
 * broadcasts, shows failure or completion, and finishes with TPMS_SETTED.
 */
package com.evrevel.ht471a.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen;
import com.evrevel.ht471a.R;
import com.evrevel.ht471a.RequestDialog;
import com.evrevel.ht471a.SettingDialog;
import com.evrevel.ht471a.Truck_App;
import com.evrevel.languagesetting.ClassEvent;
import com.evrevel.languagesetting.OrangeLanguage;
import com.evrevel.languagesetting.util.ViewUtil;
import com.evrevel.orange_tpms_library.FormatConvert;
import com.evrevel.orange_tpms_library.HT430BLE.Cmd;
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler;
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_TPMS_Setting extends AppCompatActivity
{
    public static final String TEM_UNIT = "tem_unit";
    public static final String C_UNIT = "c_unit";
    public static final String F_UNIT = "f_unit";
    public static final String PRE_UNIT = "pre_unit";
    public static final String BAR_UNIT = "bar_unit";
    /**
     * Divisors that turn a raw pressure into the shown unit: raw/100 for bar, raw/1 for kPa and
     * raw/6.89 for psi, so the raw figure reads as kPa.
     */
    public static final double bar_unit_rat = 100;
    public static final String KPA_UNIT = "kpa_unit";
    public static final double kpa_unit_rat = 1;
    public static final String PSI_UNIT = "psi_unit";
    public static final double psi_unit_rat = 6.89;
    /**
     * Divisor of the currently chosen pressure unit, set only by PreUnitChange; being static, it
     * is shared by every instance and readable from other classes.
     */
    public static double unit_rat;
    /**
     * tem_unit holds C_UNIT or F_UNIT as last set by TemUnitChange and drives the static TemUnit
     * conversion.
     */
    public static String TemUnit, PreUnit, tem_unit;
    /**
     * Result code set once the device confirms the new limits, passed back to the activity that
     * started this screen.
     */
    public static final int TPMS_SETTED = 0x113;
    /**
     * Request code for the RequestDialog confirmation; onActivityResult acts only on this code.
     */
    private static final int ENTER_TP  = 0x111;

    private Toolbar mToolbar;
    private SharedPreferences pref;
    private Truck_Info Truck;
    private Truck_App mApp;
    /**
     * Truck index taken from the launching intent; it picks the Truck_Info from Truck_App and goes
     * into the 0xa6 request.
     */
    private byte Setting_Truck;
    private CmdSequenceHandler mCmdHandler;
    private ReceiverCmd mReceiverCmd;
    /**
     * Shows the progress, failure and completion dialogs; its inner mDialog is dismissed before
     * the failure or completion dialog appears.
     */
    private SettingDialog mDialog;

    //控件
    private Switch Alert_Noti;
    private TextView barText, kpaText, psiText;
    private TextView CText, FText;
    private SeekBar HiPreBar, LowPreBar, TemBar;
    private TextView HiText, LowText, TemText;

    //设定值
    private int setting_high_tem = 0, setting_high_pre = 0, setting_low_pre = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpms_setting);
        //注册信息
        EventBus.getDefault().register(this);
        //加载语言
        OrangeLanguage.LoadLanguage(this);

        // Registration comes first, so this activity receives its own event in onStringEvent and
        // relabels its views in the loaded language.
        ClassEvent event = new ClassEvent();
        event.msg = "do it";
        EventBus.getDefault().post(event);

        mToolbar = findViewById(R.id.toobar_tpms_setting);
        mToolbar.setTitle(R.string.other_setting);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.portrait_tab_006);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-zero setting_ field means a limit was touched, so RequestDialog asks
                // whether to send; otherwise the screen closes at once. The exact values do not
                // matter here, because onActivityResult recomputes them from the bars.
                if(setting_high_tem==0&&setting_high_pre==0&&setting_low_pre==0)
                    finish();
                else
                {
                    Intent intent = new Intent(Activity_TPMS_Setting.this,RequestDialog.class);
                    intent.putExtra("Msg",R.string.tpms_request);
                    startActivityForResult(intent,ENTER_TP);
                }
            }
        });

        Bundle mBundle = getIntent().getExtras();
        // Requires an extras bundle holding an int "Truck"; getExtras returns null when the intent
        // has no extras, and this line then throws.
        Setting_Truck = (byte)mBundle.getInt("Truck");

        mApp = ((Truck_App)getApplication());
        Truck = mApp.getTruck(Setting_Truck);

        //读取设定值
        pref = getSharedPreferences("TPMS_Setting", MODE_PRIVATE);
        // Missing preferences default to kPa and Celsius.
        String pre_string = pref.getString(PRE_UNIT,KPA_UNIT);
        String tem_string = pref.getString(TEM_UNIT,C_UNIT);

        //建立控件
        Alert_Noti = findViewById(R.id.switch_alert_notification);
        // The listener is attached before setChecked, so a loaded mode that differs from the
        // switch's current state redraws the thumb and saves that mode again.
        Alert_Noti.setOnCheckedChangeListener(Alert_Noti_CheckedChangeListener);
        Alert_Noti.setChecked(mApp.loadNotifyMode());

        barText = findViewById(R.id.bar);
        kpaText = findViewById(R.id.kpa);
        psiText = findViewById(R.id.psi);

        CText = findViewById(R.id.Celsius);
        FText = findViewById(R.id.Fahrenheit);

        HiText = findViewById(R.id.hi_pre_text);
        HiPreBar = findViewById(R.id.hi_pre_seekbar);
        HiPreBar.setOnSeekBarChangeListener(HiPreBarChangeListener);

        LowText = findViewById(R.id.low_pre_text);
        LowPreBar = findViewById(R.id.low_pre_seekbar);
        LowPreBar.setOnSeekBarChangeListener(LowPreBarChangeListener);

        TemText = findViewById(R.id.tem_text);
        TemBar = findViewById(R.id.tem_seekbar);
        TemBar.setOnSeekBarChangeListener(TemBarChangeListener);

        //调整为暂存单位
        PreUnitChange(pre_string);
        // Both unit calls need the text views, bars and pref already set, because they save the
        // unit and redraw the texts through the listeners. TemUnitChange must also run before any
        // temperature is formatted: TemUnit switches on tem_unit, and a switch on a null String
        // throws.
        TemUnitChange(tem_string);

        Log.e("create_pre", String.valueOf(Truck.high_pre) + "," + Truck.low_pre);
        // Turns the stored raw limits back into step indices, the inverse of the listener
        // formulas: high 1200 gives (1200-156)/6 = 174, low 702 gives (702-120)/6 = 97, and
        // temperature 90 gives 30. Integer division drops any remainder, so a raw value off the
        // 6-unit grid snaps down.
        HiPreBar.setProgress((Truck.high_pre - 156) / 6);
        LowPreBar.setProgress((Truck.low_pre - 120) / 6);
        TemBar.setProgress(Truck.high_tem - 60);

        //CmdHandler
        mCmdHandler = new CmdSequenceHandler(this);
        init_ifilter();
        mDialog = new SettingDialog(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops the command handler's pending callbacks and messages so none run after the
        // activity is gone; the receiver unregistered next is the one init_ifilter registered.
        mCmdHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiverCmd);
    }

    /**
     * Runs on the main thread for every ClassEvent, including the one posted from onCreate, and
     * reapplies language strings to all views under the content root.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStringEvent(ClassEvent event) {
        Log.d("test", "LangeChangeActivity got message:" + event);
        //更新语言，更新所有控件
        ViewUtil.updateViewLanguage(findViewById(android.R.id.content));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back mirrors the toolbar navigation icon; returning true consumes the key, so the
        // default back handling does not also finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(setting_high_tem==0&&setting_high_pre==0&&setting_low_pre==0)
                finish();
            else
            {
                Intent intent = new Intent(Activity_TPMS_Setting.this,RequestDialog.class);
                intent.putExtra("Msg",R.string.tpms_request);
                startActivityForResult(intent,ENTER_TP);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Follows the device exchange for this screen through the broadcasts registered in
     * init_ifilter; byte 1 of each command identifies its type. "id_check" is in the filter but
     * matches no case, so it is ignored.
     */
    public class ReceiverCmd extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle mBundle = intent.getExtras();
            Intent Re_Intent;

            switch (intent.getAction())
            {
                case "android.intent.action.receive_fail":
                    Cmd mCmd_Receiver = new Cmd(mBundle.getByteArray("TX_Cmd_Process"));
                    // A failed send of the 0xa8 limit command swaps the progress dialog for the
                    // failure dialog; failures of other commands are ignored.
                    if (mCmd_Receiver.getdatabyte(1) == (byte) 0xa8)
                    {
                        mDialog.mDialog.dismiss();
                        mDialog.ShowFailureDialog();
                    }
                    break;
                case "android.intent.action.receive_cmd":
                    mCmd_Receiver = new Cmd(mBundle.getByteArray("RX_Cmd_Process"));
                    // An incoming 0xb8 is answered by rewriting byte 1 to 0xc1 and sending the
                    // same frame back; ReadyCmd is called after the edit, as before every send in
                    // this file.
                    if(mCmd_Receiver.getdatabyte(1) == (byte)0xb8)
                    {
                        mCmd_Receiver.setdata(1, (byte) 0xc1);
                        mCmd_Receiver.ReadyCmd();
                        Re_Intent = new Intent("Cmd Setting");
                        Re_Intent.putExtra("Cmd", mCmd_Receiver.getdata());
                        sendBroadcast(Re_Intent);
                    }
                    break;
                case "android.intent.action.com.success":
                    mCmd_Receiver = new Cmd(mBundle.getByteArray("RX_Cmd_Process"));
                    // After the 0xb8 exchange succeeds, a 0xa6 request for Setting_Truck is sent
                    // next.
                    if(mCmd_Receiver.getdatabyte(1) == (byte)0xb8)
                    {
                        Cmd mTX_Cmd = new Cmd(mCmdHandler.readyTXCmd((byte)0xa6, Setting_Truck));
                        Intent mCmdIntent = new Intent("Cmd Setting");
                        mCmdIntent.putExtra("Cmd", mTX_Cmd.getdata());
                        sendBroadcast(mCmdIntent);
                    }
                    else if (mCmd_Receiver.getdatabyte(1) == (byte)0xb6)
                    {
                        // 0xb6 marks completion; the result code is set before ActivityFinish so
                        // the caller receives TPMS_SETTED.
                        mDialog.mDialog.dismiss();
                        mDialog.ShowCompleteDialog();
                        Activity_TPMS_Setting.this.setResult(TPMS_SETTED);
                        mDialog.ActivityFinish();
                    }
                    break;
            }
        }
    }

    //个项设定监听器=========================================================================================================
    private CompoundButton.OnCheckedChangeListener Alert_Noti_CheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The thumb drawable and saved notify mode follow every change, whether it
                    // comes from a tap on the switch or from setChecked in code.
                    if (isChecked)
                    {
                        Alert_Noti.setThumbResource(R.drawable.portrait_btn_022_n);
                        mApp.saveNotifyMode(true);
                    }
                    else
                    {
                        Alert_Noti.setThumbResource(R.drawable.portrait_btn_022_h);
                        mApp.saveNotifyMode(false);
                    }
                }
            };

    private SeekBar.OnSeekBarChangeListener HiPreBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Step index to raw value: 156 plus 6 per step, so index 174 gives 1200, shown as
            // "12.0" in bar, "1200" in kPa and "174" in psi (1200/6.89 = 174.2).
            progress = progress*6+156;
            Log.e("TP_HiPre",String.valueOf(progress));
            // Only bar gets one decimal; kPa and psi are rounded to whole numbers.
            if(unit_rat==bar_unit_rat)
                HiText.setText(String.format("%.1f", progress/unit_rat));
            else
                HiText.setText(String.format("%.0f", progress /unit_rat));

            // Keeps the low index at or below the high index by pulling it down to match. Equal
            // indices still leave the raw high value 36 above the raw low value, because the bases
            // are 156 and 120.
            if(seekBar.getProgress() - LowPreBar.getProgress()<1)
                LowPreBar.setProgress(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.e("setting_high_pre",String.valueOf(setting_high_pre));
            // Marks the high limit as touched; only its being non-zero matters for leaving, since
            // onActivityResult recomputes the value from the bar.
            setting_high_pre = seekBar.getProgress() + 156;
        }
    };

    private SeekBar.OnSeekBarChangeListener LowPreBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Index to raw low limit: 120 plus 6 per step, so index 97 gives 702, shown as "7.0"
            // in bar or "702" in kPa.
            progress =seekBar.getProgress()*6+120;
            Log.e("TP_LowPre",String.valueOf(progress));
            if(unit_rat==bar_unit_rat)
                LowText.setText(String.format("%.1f", progress /unit_rat));
            else
                LowText.setText(String.format("%.0f", progress /unit_rat));

            // Mirror of the high bar rule: raising the low bar past the high bar pushes the high
            // bar up to the same index.
            if(HiPreBar.getProgress() - seekBar.getProgress()<1)
                HiPreBar.setProgress(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Flags the low limit as touched for the back-navigation check.
            setting_low_pre = seekBar.getProgress() + 120;
        }
    };

    private SeekBar.OnSeekBarChangeListener TemBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Index to degrees Celsius starting at 60, so index 30 is 90, shown as 90 in Celsius
            // or 90*9/5+32 = 194 in Fahrenheit.
            progress =seekBar.getProgress()+60;
            TemText.setText(String.format("%.0f", TemUnit(progress)));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Flags the temperature limit as touched for the back-navigation check.
            setting_high_tem = seekBar.getProgress() + 60;
        }
    };

    //按钮事件========================================================================================================
    public void onClickUnit(View view)
    {
        // Maps each unit label's id to its unit, which is saved and redrawn through PreUnitChange
        // or TemUnitChange; any other id does nothing.
        switch (view.getId())
        {
            case R.id.Celsius: TemUnitChange(C_UNIT);break;
            case R.id.Fahrenheit: TemUnitChange(F_UNIT);break;
            case R.id.bar: PreUnitChange(BAR_UNIT);break;
            case R.id.kpa: PreUnitChange(KPA_UNIT);break;
            case R.id.psi: PreUnitChange(PSI_UNIT);break;
            default:break;
        }
    }

    public void onClickSetting(View view)
    {
        switch (view.getId())
        {
            case R.id.setting_alert_notification:
                // setChecked fires the switch listener, which also saves the mode; the thumb is
                // set here as well.
                if(Alert_Noti.isChecked())
                {
                    Alert_Noti.setChecked(false);
                    Alert_Noti.setThumbResource(R.drawable.portrait_btn_022_h);
                }
                else {
                    Alert_Noti.setChecked(true);
                    Alert_Noti.setThumbResource(R.drawable.portrait_btn_022_n);
                }
                break;
            case R.id.restore_defaults:
                // Defaults are bar and Celsius with indices 174, 97 and 30, that is raw 1200, raw
                // 702 and 90 degrees. The setting_ fields are set non-zero so that leaving asks
                // whether to send these values.
                PreUnitChange(BAR_UNIT);
                TemUnitChange(C_UNIT);
                HiPreBar.setProgress(174);
                setting_high_pre = 330;
                LowPreBar.setProgress(97);
                setting_low_pre = 217;
                TemBar.setProgress(30);
                setting_high_tem = 90;
                break;
            default:break;
        }
    }

    public void onClickValueChange(View view)
    {
        switch (view.getId())
        {
            case R.id.hi_btn_plus:
            {
                // Plus and minus move one step, which is 6 raw pressure units or one degree.
                // SeekBar keeps progress within its range; the setting_ field serves only as a
                // touched flag, because onActivityResult reads the bar.
                int PreBar = HiPreBar.getProgress()+1;
                HiPreBar.setProgress(PreBar);
                setting_high_pre = PreBar+156;
                break;
            }
            case R.id.hi_btn_minus:
            {
                int PreBar =HiPreBar.getProgress()-1;
                HiPreBar.setProgress(PreBar);
                setting_high_pre = PreBar+156;
                break;
            }
            case R.id.low_btn_plus:
            {
                int PreBar =LowPreBar.getProgress()+1;
                LowPreBar.setProgress(PreBar);
                setting_low_pre = PreBar+120;
                break;
            }
            case R.id.low_btn_minus:
            {
                int PreBar =LowPreBar.getProgress()-1;
                LowPreBar.setProgress(PreBar);
                setting_low_pre = PreBar+120;
                break;
            }
            case R.id.tem_btn_plus:
            {
                int progress =TemBar.getProgress()+1;
                TemBar.setProgress(progress);
                setting_high_tem = progress+60;
                break;
            }
            case R.id.tem_btn_minus:
            {
                int progress =TemBar.getProgress()-1;
                TemBar.setProgress(progress);
                setting_high_tem = progress+60;
                break;
            }
            default:break;
        }
    }

    //目录========================================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the settings entry of the shared home-screen menu on this screen.
        MenuItem items = menu.findItem(R.id.action_settings);
        items.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            // Opens the home screen and finishes this one without the confirmation that the back
            // paths ask for.
            case R.id.action_home_screen: {
                Intent intent = new Intent(Activity_TPMS_Setting.this, Activity_HomeScreen.class);
                startActivity(intent);
                finish();
                break;
            }
            default:break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init_ifilter()
    {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.receive_fail");
        mIntentFilter.addAction("android.intent.action.receive_cmd");
        mIntentFilter.addAction("android.intent.action.com.success");
        mIntentFilter.addAction("id_check");
        mReceiverCmd = new ReceiverCmd();
        // Registered as not exported, so broadcasts from other apps are not delivered; it stays
        // registered until onDestroy.
        ContextCompat.registerReceiver(this, mReceiverCmd, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    //转换单位
    private void PreUnitChange(String unit)
    {
        // Highlights the chosen label and sets unit_rat; an unknown unit matches no case and
        // leaves unit_rat and the highlights unchanged, though it is still saved.
        switch (unit)
        {
            case BAR_UNIT:
                barText.setBackgroundResource(R.drawable.portrait_btn_003_h);
                kpaText.setBackgroundResource(0);
                psiText.setBackgroundResource(0);
                unit_rat = bar_unit_rat;
                break;
            case KPA_UNIT:
                barText.setBackgroundResource(0);
                kpaText.setBackgroundResource(R.drawable.portrait_btn_003_h);
                psiText.setBackgroundResource(0);
                unit_rat = kpa_unit_rat;
                break;
            case PSI_UNIT:
                barText.setBackgroundResource(0);
                kpaText.setBackgroundResource(0);
                psiText.setBackgroundResource(R.drawable.portrait_btn_003_h);
                unit_rat = psi_unit_rat;
                break;
        }
        // commit writes synchronously, so the stored unit is already updated when the PRE_UNIT
        // broadcast goes out.
        pref.edit().putString(PRE_UNIT, unit).commit();
        // Calling the listeners directly redraws both pressure texts in the new unit without
        // moving the bars.
        HiPreBarChangeListener.onProgressChanged(HiPreBar, HiPreBar.getProgress(), false);
        LowPreBarChangeListener.onProgressChanged(LowPreBar, LowPreBar.getProgress(), false);
        Intent mIntent = new Intent(PRE_UNIT);
        sendBroadcast(mIntent);
    }

    private void TemUnitChange(String unit)
    {
        // Same pattern for temperature: highlight the label, set the static tem_unit, save it,
        // redraw TemText and broadcast TEM_UNIT.
        switch (unit)
        {
            case C_UNIT:
                CText.setBackgroundResource(R.drawable.portrait_btn_003_h);
                FText.setBackgroundResource(0);
                tem_unit = C_UNIT;
                break;
            case F_UNIT:
                CText.setBackgroundResource(0);
                FText.setBackgroundResource(R.drawable.portrait_btn_003_h);
                tem_unit = F_UNIT;
                break;
        }
        pref.edit().putString(TEM_UNIT, unit).commit();
        TemBarChangeListener.onProgressChanged(TemBar, TemBar.getProgress(), false);
        Intent mIntent = new Intent(TEM_UNIT);
        sendBroadcast(mIntent);
    }

    //计算单位
    public static double TemUnit(int tem)
    {
        // Converts degrees Celsius for display: 90 stays 90 in Celsius and becomes 194 in
        // Fahrenheit, and an unknown unit returns Celsius. tem_unit must be set first, because a
        // switch on a null String throws NullPointerException.
        switch (tem_unit)
        {
            case C_UNIT:return tem;
            case F_UNIT: return (double)tem*9/5+32;
            default: return tem;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Acts only on the confirmation request with an ANS result. A true "key" extra sends the
        // limits, and any other answer closes the screen.
        if(requestCode==ENTER_TP&&resultCode==RequestDialog.ANS)
        {
            if(data.getBooleanExtra("key",false)){
                // Raw values are rebuilt from the bars, so they match the display even when the
                // setting_ fields hold other numbers. The temperature byte carries 50 on top of
                // the Celsius value, so 90 degrees goes out as 140.
                setting_high_pre = HiPreBar.getProgress()*6+156;
                setting_low_pre = LowPreBar.getProgress()*6+120;
                setting_high_tem = TemBar.getProgress()+60 +50;

                Log.e("Bar",setting_high_pre+","+setting_low_pre+","+setting_high_tem);
                // Each pressure becomes four hex digits split into a low and a high byte: 1200 is
                // "4b0", padded to "04b0", giving low 0xb0 and high 0x04.
                String hi_pre = Integer.toString(setting_high_pre,16);
                String low_pre = Integer.toString(setting_low_pre,16);

                while (hi_pre.length()<4) hi_pre = "0"+hi_pre;
                while (low_pre.length()<4) low_pre = "0"+low_pre;
                String setting_hi_pre_l = hi_pre.substring(2,4);
                String setting_hi_pre_m = hi_pre.substring(0,2);
                String setting_low_pre_l = low_pre.substring(2,4);
                String setting_low_pre_m = low_pre.substring(0,2);

                // Frame layout: byte 3 holds the temperature, bytes 4 and 5 the high pressure (low
                // byte first), and bytes 6 and 7 the low pressure in the same order. ReadyCmd runs
                // after all edits. The byte cast keeps the low 8 bits, so 140 is stored as 0x8c.
                Cmd mTX_Cmd = new Cmd(mCmdHandler.readyTXCmd((byte)0xa8, (byte)1));
                mTX_Cmd.setdata(3, (byte) setting_high_tem);
                mTX_Cmd.setdata(4, FormatConvert.StringHexToByte(setting_hi_pre_l)[0]);
                mTX_Cmd.setdata(5, FormatConvert.StringHexToByte(setting_hi_pre_m)[0]);
                mTX_Cmd.setdata(6, FormatConvert.StringHexToByte(setting_low_pre_l)[0]);
                mTX_Cmd.setdata(7, FormatConvert.StringHexToByte(setting_low_pre_m)[0]);
                mTX_Cmd.ReadyCmd();
                Intent mCmdIntent = new Intent("Cmd Setting");
                mCmdIntent.putExtra("Cmd", mTX_Cmd.getdata());
                sendBroadcast(mCmdIntent);
                // The progress dialog stays up until ReceiverCmd sees a failure or completion
                // broadcast.
                mDialog.ShowProcessDialog(false);
            }else
                finish();
        }
    }
}
