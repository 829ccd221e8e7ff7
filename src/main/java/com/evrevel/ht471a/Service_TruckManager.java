/*
 * Turns tire alarm broadcasts into notifications. onCreate has the application object set up the
 * trucks and caches the front and rear Truck_Info. It then registers a receiver for
 * TRUCK_ALARM_NOTIFY. Each broadcast carries a tire position under TRUCK_NOTICE. A background
 * thread then reads that rear tire's pressure, temperature and battery alarm flags and either
 * posts a notification or cancels it, using the position as the id. It also updates the app's
 * notify flag. onDestroy unregisters the receiver and cancels all notifications.
 */
package com.evrevel.ht471a;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen;
import com.evrevel.orange_tpms_library.HT430BLE.Tire_info;
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info;

public class Service_TruckManager extends Service {
    public static final String TAG = "Service_TruckManager" ;
    private Truck_App mApp ;
    /**
     * Indexed by TRUCK_FRONT (1) and TRUCK_REAR (2); slot 0 stays null.
     */
    public Truck_Info[] mTruck = new Truck_Info[3] ;
    public static final byte TRUCK_FRONT = 1 ;
    public static final byte TRUCK_REAR = 2 ;
    public static final String TRUCK_ALARM_NOTIFY = "truck.alarm.notify" ;
    public static final String TRUCK_NOTICE = "Truck_Notice" ;
    private NotificationManager notifyManager;
    private ReceiverCmd mReceiverCmd ;

    public Service_TruckManager() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE) ;
        mApp = (Truck_App) getApplication() ;
        mApp.initTruck() ;
        mTruck[TRUCK_FRONT] = mApp.getTruck(TRUCK_FRONT) ;
        mTruck[TRUCK_REAR] = mApp.getTruck(TRUCK_REAR) ;

        init_ifilter() ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system restarts the service and redelivers the last
        // intent. The intent itself is not read, since onCreate does all the setup.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onCreate through init_ifilter.
        unregisterReceiver(mReceiverCmd);
        notifyManager.cancelAll() ;
    }

    private void init_ifilter() {
        IntentFilter ifilter ;
        ifilter = new IntentFilter() ;
        ifilter.addAction(TRUCK_ALARM_NOTIFY) ;
        mReceiverCmd = new ReceiverCmd() ;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
        ContextCompat.registerReceiver(this, mReceiverCmd, ifilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public class ReceiverCmd extends BroadcastReceiver {
        public ReceiverCmd() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"ReceiverCmd.onReceive");
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            switch(action) {
                case TRUCK_ALARM_NOTIFY: {
                    // A missing TRUCK_NOTICE extra reads as position 0.
                    int position = bundle.getInt(TRUCK_NOTICE);
                    NotificationTireAlarmAction(position);
                }
                break;
            }
        }
    }

    public void NotificationTireAlarmAction(final int position) {

        // Each broadcast starts its own thread, so tire alarm fields and the notify flag are
        // written from background threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With notify mode off, no alarm field, notification or flag changes.
                if (!mApp.loadNotifyMode()) return ;

                // Only the rear truck is checked, and position indexes its Tire array directly.
                boolean pre_alarm = mTruck[Service_TruckManager.TRUCK_REAR].Tire[position].pre_alarm;
                boolean tem_alarm = mTruck[Service_TruckManager.TRUCK_REAR].Tire[position].tem_alarm;
                boolean battery_alarm = mTruck[Service_TruckManager.TRUCK_REAR].Tire[position].battery_alarm;
                if (pre_alarm || tem_alarm || battery_alarm) {
                    Log.e("Truck_Info.TIRE_RECEIVE", String.valueOf(position));
                    mTruck[Service_TruckManager.TRUCK_REAR].Tire[position].alarm = true;

                    // 宣告通知和獨立多工的 Intent、PendingIntent。
                    Intent newintent = new Intent(Service_TruckManager.this, Activity_HomeScreen.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT gives every tire's notification the
                    // same PendingIntent to the home screen.
                    PendingIntent appIntent = PendingIntent.getActivity(Service_TruckManager.this, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Bitmap Notify_Icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ht430ble_icon);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(Service_TruckManager.this)
                            .setLargeIcon(Notify_Icon)
                            .setSmallIcon(R.drawable.notify_icon_002)
                            .setContentTitle(getString(R.string.alarm_notify_title))
                            .setContentText(String.format(getString(R.string.alarm_notify_text), position))
                            .setContentIntent(appIntent);

                    // 設定預設或其他效果到通知上，通知有新狀況需要使用者知道時，產生效果：
                    builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);

                    Notification notify = builder.build() ;
                    // These flags are added after build. FLAG_NO_CLEAR keeps clear-all from
                    // removing the alert, and FLAG_ONLY_ALERT_ONCE keeps a repost for the same
                    // tire from sounding again.
                    notify.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
                    // The tire position is the notification id. Each tire therefore has at most
                    // one alarm notification: a repeat replaces it, and cancel(position) below
                    // removes it.
                    notifyManager.notify(position, notify);
                    mApp.setNotifyFlag(true);
                } else {
                    mTruck[Service_TruckManager.TRUCK_REAR].Tire[position].alarm = false;
                    notifyManager.cancel(position);
                    // The flag stays set while another tire's alarm is still shown.
                    boolean other_alarm = false;
                    // Example: tires 0 and 2 are alarmed and tire 2 clears. Tire 0 still has alarm
                    // true, so the flag is set to true.
                    for (Tire_info tire : mTruck[Service_TruckManager.TRUCK_REAR].Tire) other_alarm |= tire.alarm;
                    mApp.setNotifyFlag(other_alarm);
                }
            }
        }).start();
    }
}
