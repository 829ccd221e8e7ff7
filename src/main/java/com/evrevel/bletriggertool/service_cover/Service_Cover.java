/*
 * Keeps its own app running by checking for it a while after each start command and launching it
 * when absent. Each start command posts a check to one main-thread handler. The check asks
 * CheckApp whether the package is active. CheckApp picks one of two sources by API level: the
 * package of the single top task, or the union of the package lists of all running app processes.
 * onCreate must run first, because it caches the ActivityManager that both sources use and
 * prepares the builder the check builds. onDestroy drops every pending check.
 */
package com.evrevel.bletriggertool.service_cover;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evrevel.bletriggertool.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Started service that, 5000 ms after each start command, checks whether the app's package is
 * running and, if not, starts the launch activity the package manager returns for it.
 */
public class Service_Cover extends Service {
    private Context mContext;
    public Runnable runnable;
    public Handler testHandler;
    public NotificationCompat.Builder builder;
    public NotificationManager manager;
    /**
     * Set in onCreate and read by both package helpers, so no check may run before onCreate.
     */
    private ActivityManager mActivityManager;

    public Service_Cover() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mContext = this;

        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Test Notify")
                .setContentText("test")
                .setContentInfo("3");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
            // The check fires the package's launch intent only when CheckApp finds no match.
            // getLaunchIntentForPackage returns null for a package with no launcher activity, and
            // then nothing starts.
            runnable = new Runnable() {
                public void run() {

                    // CheckApp matches whole names exactly: the app's own package against each
                    // pkgList entry or the top activity's package name.
                    if (CheckApp(getPackageName()) == false) {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                    }
                    builder.build();
                }
            };

            // Each start command replaces runnable; all of them go through one handler, which
            // onDestroy clears.
            if (testHandler == null)
                testHandler = new Handler();
            testHandler.postDelayed(runnable, 5000);

        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent. The intent is never read, so a fresh
        // check is posted either way.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A null token removes every pending callback and message on the handler, so no queued
        // check fires after destruction.
        testHandler.removeCallbacksAndMessages(null);
    }

    private boolean CheckApp(String aPackage) {
        String[] aActivePackages;

        if (Build.VERSION.SDK_INT > 20) { // 5.0以上使用這個方法取得執行中的套件
            aActivePackages = getActivePackages();
        } else {
            aActivePackages = getActivePackagesCompat();
        }

        if (aActivePackages != null) {

            for (String aActivePackage : aActivePackages) {

                if (aActivePackage.equals(aPackage)) {
                    return true; //true 表示在執行中
                }

            }
        }

        // Reached when the helper returns null or an empty array, or when no entry equals
        // aPackage.
        return false;

    }

    // 5.0以下使用的判斷 top activity ，是否在前景
    private String[] getActivePackagesCompat() {

        // At most one task is requested, and get(0) requires the list to hold that one entry.
        final List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        final ComponentName componentName = taskInfo.get(0).topActivity;
        final String[] activePackages = new String[1];
        activePackages[0] = componentName.getPackageName();

        return activePackages;

    }

    // 5.0以上使用的判斷：收集所有執行中 processes 的套件
    private String[] getActivePackages() {

        // A set keeps each package once when several processes share it.
        final Set<String> activePackages = new HashSet<>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {

            activePackages.addAll(Arrays.asList(processInfo.pkgList));

        }

        return activePackages.toArray(new String[activePackages.size()]);

    }
}
