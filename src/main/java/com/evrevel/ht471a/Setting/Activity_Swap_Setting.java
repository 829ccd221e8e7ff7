/*
 * Lets the user swap the positions of two tires on a truck through a tap-driven diagram, with
 * commands sent and answered as in-app broadcasts. onCreate labels the sixteen position views,
 * registers ReceiverCmd and runs a sync. In the sync a worker thread sends a 0xD1 command and
 * blocks for up to ten seconds on a latch that the receiver releases when a 0xE1 success arrives.
 * Two taps fill SelectTire1 and SelectTire2, and a confirmed RequestDialog sends 0xA3 carrying
 * both command values. A 0xB3 success swaps the labels and sets Setted, so back, navigation or
 * home then re-syncs before the activity closes.
 */
package com.evrevel.ht471a.Setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evrevel.orange_tpms_library.HT430BLE.Cmd;
import com.evrevel.orange_tpms_library.HT430BLE.CmdSequenceHandler;
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Swap_Setting extends AppCompatActivity {

    private String TAG = Activity_Swap_Setting.class.getSimpleName();
    private Toolbar mToolbar;
    private SettingDialog mDialog;
    /**
     * Truck number from the "Truck" extra. Values 1 and 2 pick the label scheme and the
     * tap-to-command mapping in onClickSelect; any other value leaves CmdValue at 0.
     */
    private byte Setting_Truck;
    private CmdSequenceHandler mCmdHandler;
    private Truck_Info Truck;
    private ReceiverCmd mReceiverCmd;
    /**
     * Request code that ties the RequestDialog result back to onActivityResult.
     */
    private static final int ENTER_TP = 0x111;
    public static final int SWAP_TRUCK = 0x112;
    /**
     * 1 and 2 match the platform's Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE
     * values compared in onCreate.
     */
    public final int PORTRAIT=1;
    public final int LANDSCAPE=2;
    public int ScreenConfiguration;
    /**
     * Lets the worker thread in Check_ID reach the activity to unlock orientation.
     */
    public Activity activity =this;

    /**
     * Indexes into SelectTire1 and SelectTire2: slot 0 holds the view index 1..16 and slot 1 holds
     * the number sent in the command. A 0 in slot 0 means no tire is selected.
     */
    private int UIpos = 0, CmdPos = 1;
    private int tire_background_id,tire_select_id,tire_swap_id;
    private int[] SelectTire1 = new int[2], SelectTire2 = new int[2];
    /**
     * Created fresh by every wait_process call and counted down by ReceiverCmd when a 0xE1 success
     * arrives.
     */
    private CountDownLatch mWait;
    /**
     * Turns true after a swap succeeds, so leaving the screen runs a sync first and the worker
     * then finishes the activity.
     */
    private boolean Setted = false;
    /**
     * Set only by the home menu item, so the post-swap sync ends by opening the home screen
     * instead of just finishing.
     */
    private boolean goHome=false;
    private ProgressDialog mProgress;

    /**
     * Seventeen slots so indices 1..16 match the position ids; slot 0 stays null and is never
     * read.
     */
    private TextView[] TireToggle = new TextView[17];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_setting);
        // Orientation stays locked while the first sync runs; Check_ID unlocks it to UNSPECIFIED
        // afterwards.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Read once. If it is neither 1 nor 2, the three drawable ids stay 0.
        ScreenConfiguration = this.getResources().getConfiguration().orientation;
        if(ScreenConfiguration==PORTRAIT){
            tire_background_id = R.drawable.portrait_btn_017_n;
            tire_select_id = R.drawable.portrait_btn_017_h;
            tire_swap_id = R.drawable.portrait_btn_023;
        }else if(ScreenConfiguration==LANDSCAPE){
            tire_background_id = R.drawable.landscape_btn_017_n;
            tire_select_id = R.drawable.landscape_btn_017_h;
            tire_swap_id = R.drawable.landscape_btn_023;
        }

        // Registered before the post below, so this activity also receives its own ClassEvent and
        // relabels its views through onStringEvent.
        EventBus.getDefault().register(this);
        //讀取語系檔
        OrangeLanguage.LoadLanguage(this);
        //通知其他頁面更新語系
        ClassEvent ce = new ClassEvent();
        ce.msg = "do it";
        EventBus.getDefault().post(ce);
        SetWindows();

        mToolbar = findViewById(R.id.swap_setting);
        mToolbar.setTitle(R.string.rotation);

        setSupportActionBar(mToolbar);

        mToolbar.setNavigationIcon(R.drawable.portrait_tab_006);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a swap has been applied, the device is re-synced before closing; otherwise
                // the screen closes at once.
                if (Setted) {
                    Sync_Process();
                } else {
                    finish();
                }
            }
        });
        Bundle b = this.getIntent().getExtras();
        Setting_Truck = (byte) b.getInt("Truck");
        Truck = ((Truck_App) this.getApplication()).getTruck(Setting_Truck);

        TireToggle[1] = findViewById(R.id.position1);
        TireToggle[2] = findViewById(R.id.position2);
        TireToggle[3] = findViewById(R.id.position3);
        TireToggle[4] = findViewById(R.id.position4);
        TireToggle[5] = findViewById(R.id.position5);
        TireToggle[6] = findViewById(R.id.position6);
        TireToggle[7] = findViewById(R.id.position7);
        TireToggle[8] = findViewById(R.id.position8);
        TireToggle[9] = findViewById(R.id.position9);
        TireToggle[10] = findViewById(R.id.position10);
        TireToggle[11] = findViewById(R.id.position11);
        TireToggle[12] = findViewById(R.id.position12);
        TireToggle[13] = findViewById(R.id.position13);
        TireToggle[14] = findViewById(R.id.position14);
        TireToggle[15] = findViewById(R.id.position15);
        TireToggle[16] = findViewById(R.id.position16);

        // Truck 1 hides positions 2 and 3 and labels 1→"1", 4→"2", then 5..16→"3".."14"; for
        // example i=3 labels TireToggle[5] as "3". Every other truck labels positions 1..16 as
        // "15".."30".
        if (b.getInt("Truck") == 1) {
            TireToggle[1].setText("1");
            TireToggle[2].setVisibility(View.INVISIBLE);
            TireToggle[3].setVisibility(View.INVISIBLE);
            TireToggle[4].setText("2");
            for (int i = 3; i < 15; i++) {
                TireToggle[i + 2].setText(String.valueOf(i));
            }
        } else {
            for (int i = 1; i < 17; i++) {
                TireToggle[i].setText(String.valueOf(i + 14));
            }
        }

        // Created, and the receiver registered, before Sync_Process: Check_ID needs readyTXCmd and
        // the 0xE1 reply must be caught.
        mCmdHandler = new CmdSequenceHandler(this);
        init_ifilter();
        mDialog = new SettingDialog(this);
        // The first sync runs with Setted false, so it ends in init_tire.
        Sync_Process();
    }

    /**
     * Hides the navigation bar in sticky immersive mode. onWindowFocusChanged calls it again each
     * time the window regains focus.
     */
    private void SetWindows() {
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            SetWindows();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // A null token clears every pending callback and message on the handler.
        mCmdHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiverCmd);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStringEvent(ClassEvent ce) {
        Log.d("test", "LangeChangeActivity got message:" + ce);
        View targetView = findViewById(android.R.id.content);
        ViewUtil.updateViewLanguage(targetView);
    }
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        switch (KeyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (Setted) {
                    Sync_Process();
                } else {
                    finish();
                }
                break;
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The settings entry from the shared home-screen menu is hidden here.
        MenuItem mi = menu.findItem(R.id.action_settings);
        mi.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // With a swap applied, goHome makes the worker start Activity_HomeScreen after the sync.
        if (id == R.id.action_home_screen) {
            if (Setted) {
                goHome = true;
                Sync_Process();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The receiver is not exported, so it only gets these actions from this app; "id_check" is
     * accepted but ignored.
     */
    private void init_ifilter() {
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("android.intent.action.receive_fail");
        intent_filter.addAction("android.intent.action.receive_cmd");
        intent_filter.addAction("android.intent.action.com.success");
        intent_filter.addAction("id_check");
        mReceiverCmd = new ReceiverCmd();
        ContextCompat.registerReceiver(this, mReceiverCmd, intent_filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each call builds a new non-cancelable spinner and starts a new Check_ID worker; the worker
     * dismisses the spinner.
     */
    private void Sync_Process() {
        mProgress = new ProgressDialog(this,R.style.ProcessDialog);
        mProgress.setMessage(getString(R.string.syncing));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
        Check_ID();
    }

    /**
     * Called from the worker, so the view changes are posted to the UI thread. Each enabled tire
     * is shown with the default background. Disabled tires keep their state from onCreate, so
     * truck 1 positions 2 and 3 stay hidden unless enabled.
     */
    private void init_tire() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i < 17; i++) {
                    if (Truck.Tire[i].enable) {
                        TireToggle[i].setVisibility(View.VISIBLE);
                        TireToggle[i].setBackgroundResource(tire_background_id);
                    }
                }
            }
        });

    }

    /**
     * The latch result is ignored, so a ten-second timeout continues exactly as a 0xE1 reply
     * would.
     */
    private void Check_ID() {
        Thread check = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The worker's looper is quit once the sync is done, so the thread ends.
                    Looper.prepare();
                    byte[] Check_Cmd = mCmdHandler.readyTXCmd((byte) 0xD1, Setting_Truck);
                    SendCmd(Check_Cmd);
                    wait_process(10000);
                    if (mProgress != null &&  mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    // After a swap the sync closes the screen, going home first if goHome is set;
                    // on the first sync it reveals the tires instead.
                    if (Setted) {
                        if (goHome) {
                            Intent it = new Intent(Activity_Swap_Setting.this,Activity_HomeScreen.class);
                            startActivity(it);
                            finish();
                        } else {
                            finish();
                        }
                    } else {
                        init_tire();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Activity_Swap_Setting.this, "Error,Try again", Toast.LENGTH_LONG).show();
                        }
                    });
                    finish();
                    Log.d(TAG, "Sync_Process Failed");
                }
            }
        });
        check.start();
    }

    /**
     * Finds the tapped index i and maps it to the command number shown on its label. Truck 1:
     * position 1→1, else i-2, so position 5→3. Truck 2: i+14, so position 1→15. Inside the loop
     * the tapped view is reset to the default background; a branch below then sets its final look.
     */
    public void onClickSelect(View v) {
        int CmdValue = 0, UIValue = 0;
        for (int i = 1; i < 17; i++) {
            if (TireToggle[i].getId() == v.getId()) {
                if (Setting_Truck == 1) {
                    if (i == 1) {
                        CmdValue = i;
                    } else {
                        CmdValue = i - 2;
                    }
                } else if (Setting_Truck == 2) {
                    CmdValue = i + 14;
                }
                UIValue = i;
            }
            if (i != SelectTire1[UIpos])
                findViewById(v.getId()).setBackgroundResource(tire_background_id);
        }
        // No first pick yet: mark this one selected. Same tire tapped again: deselect it. Any
        // other tire: mark it as the swap target and ask for confirmation.
        if (SelectTire1[UIpos] == 0) {//選到空的
            findViewById(v.getId()).setBackgroundResource(tire_select_id);
            SelectTire1[CmdPos] = CmdValue;
            SelectTire1[UIpos] = UIValue;
        } else if (SelectTire1[UIpos] == UIValue) {//再點選次位置
            findViewById(v.getId()).setBackgroundResource(tire_background_id);
            SelectTire1[CmdPos] = 0;
            SelectTire1[UIpos] = 0;
        } else {//已選到一個有車輪的位置
            findViewById(v.getId()).setBackgroundResource(tire_swap_id);
            SelectTire2[CmdPos] = CmdValue;
            SelectTire2[UIpos] = UIValue;
            Tire_Swap();
        }
    }

    /**
     * The user's answer comes back to onActivityResult under ENTER_TP.
     */
    private void Tire_Swap() {
        Intent it = new Intent(Activity_Swap_Setting.this, RequestDialog.class);
        it.putExtra("Msg", R.string.swap_request);
        startActivityForResult(it, ENTER_TP);
    }

    /**
     * Runs on the UI thread. It exchanges the two labels, so a swap of positions 5 ("3") and 6
     * ("4") leaves 5 showing "4", then resets both backgrounds and clears the UI slots.
     */
    private void UI_TireSwap_Clear() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CharSequence tmp = TireToggle[SelectTire1[UIpos]].getText();
                TireToggle[SelectTire1[UIpos]].setText(TireToggle[SelectTire2[UIpos]].getText());
                TireToggle[SelectTire1[UIpos]].setBackgroundResource(tire_background_id);
                TireToggle[SelectTire2[UIpos]].setText(tmp);
                TireToggle[SelectTire2[UIpos]].setBackgroundResource(tire_background_id);
                SelectTire1[UIpos] = 0;
                SelectTire2[UIpos] = 0;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RequestDialog answers with result code 256
        if (requestCode == ENTER_TP && resultCode == RequestDialog.ANS) {
            // A "key" of true means the user confirmed the swap.
            Boolean result = data.getBooleanExtra("key", false);
            if (result) {
                //下Cmd致Program
                Cmd mCmd = new Cmd(mCmdHandler.readyTXCmd((byte) 0xA3, Setting_Truck));

                // Byte 3 carries the first tire's command number and byte 4 the second's. ReadyCmd
                // runs after both setdata calls and before getdata.
                mCmd.setdata(3, (byte) SelectTire1[CmdPos]);
                mCmd.setdata(4, (byte) SelectTire2[CmdPos]);
                mCmd.ReadyCmd();
                SendCmd(mCmd.getdata());
                // The receiver later shows the complete or failure dialog for this command.
                mDialog.ShowProcessDialog(true);
            } else {//取消或其他錯誤
                // On cancel both tiles return to the default look and both selections are cleared.
                TireToggle[SelectTire1[UIpos]].setBackgroundResource(tire_background_id);
                TireToggle[SelectTire2[UIpos]].setBackgroundResource(tire_background_id);
                SelectTire1[UIpos] = 0;
                SelectTire2[UIpos] = 0;
            }
        }
    }

    /**
     * setPackage limits delivery to receivers in this app; the bytes travel under the "Cmd" extra.
     */
    private void SendCmd(byte[] b) {
        Intent it = new Intent("Cmd Setting");
        it.setPackage(getPackageName());
        it.putExtra("Cmd", b);
        this.sendBroadcast(it);
    }

    /**
     * Blocks the calling thread, which is the Check_ID worker, for up to ms milliseconds; an
     * interrupt is logged and ends the wait early.
     */
    private void wait_process(int ms) {
        mWait = new CountDownLatch(1);
        try {
            mWait.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Byte 1 of each carried command is its code, which selects the handling below.
     */
    public class ReceiverCmd extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle b = intent.getExtras();
            Cmd mCmd;
            switch (intent.getAction()) {
                // A failed 0xD1 sync closes the screen with a toast; a failed 0xA3 swap shows the
                // failure dialog.
                case "android.intent.action.receive_fail":
                    mCmd = new Cmd(b.getByteArray("TX_Cmd_Process"));
                    if (mCmd.getdatabyte(1) == (byte) 0xD1) {
                        Toast.makeText(Activity_Swap_Setting.this, "Error,Try again", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (mCmd.getdatabyte(1) == (byte) 0xA3) {
                        mDialog.ShowFailureDialog();
                    }
                    break;
                case "android.intent.action.receive_cmd":
                    // An incoming 0xB3 is answered by resending the same frame with its code
                    // changed to 0xC1.
                    mCmd = new Cmd(b.getByteArray("RX_Cmd_Process"));
                    if (mCmd.getdatabyte(1) == (byte) 0xB3) {
                        mCmd.setdata(1, (byte) 0xC1);
                        mCmd.ReadyCmd();
                        SendCmd(mCmd.getdata());
                    }
                    break;
                case "android.intent.action.com.success":
                    // A 0xB3 success applies the swap on screen and marks the truck as changed; a
                    // 0xE1 success releases the waiting sync worker.
                    mCmd = new Cmd(b.getByteArray("RX_Cmd_Process"));
                    if (mCmd.getdatabyte(1) == (byte) 0xB3) {
                        UI_TireSwap_Clear();
                        Setted = true;
                        mDialog.ShowCompleteDialog();
                    } else if (mCmd.getdatabyte(1) == (byte) 0xE1) {
                        if (mWait != null)
                            mWait.countDown();
                    }
                    break;
                case "id_check":
                    break;
            }
        }
    }
}
