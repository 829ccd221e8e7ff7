/*
 * Reads the app's version name, version code and APK size from the PackageManager of the root
 * activity held by JzActivity.
 */
package com.orange.jzchi.jzframework.util

import android.content.pm.PackageManager
import com.orange.jzchi.jzframework.JzActivity
import java.io.File

class PackageInformation() {

    //获取App的Version name
    val versionName: String
        get() {
            val packageManager = JzActivity.getControlInstance().getRootActivity().packageManager
            try {
                val packageInfo = packageManager.getPackageInfo(JzActivity.getControlInstance().getRootActivity().packageName, 0)
                // On NameNotFoundException the stack trace is printed and an empty string is
                // returned instead.
                return packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return ""
        }

    //获取App的大小
    val appSize: Long
        get() {
            val info = JzActivity.getControlInstance().getRootActivity().packageManager
                    .getApplicationInfo(JzActivity.getControlInstance().getRootActivity().packageName, 0)
            //string转成File
            val fileApk = File(info.sourceDir)
            // Gives the size in bytes of the APK file at sourceDir; this getter has no catch, so a
            // lookup failure propagates to the caller.
            return fileApk.length()
        }

    //获取App的Version code
    val versionCode: Int
        get() {
            val packageManager = JzActivity.getControlInstance().getRootActivity().packageManager
            try {
                val packageInfo = packageManager.getPackageInfo(JzActivity.getControlInstance().getRootActivity().packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            // Reached only after NameNotFoundException, so 0 here means the version code could not
            // be read.
            return 0
        }
}
