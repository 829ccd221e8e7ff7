/*
 * The app's start on this machine, where Robolectric is its host: Truck_App comes up from the
 * manifest, the upload server's stand-in (and its MariaDB) serves and MysqDatabase points at it,
 * the receiver's stand-in advertises, the services the app starts are created and bindable, and
 * the launcher activity opens through the manifest's MAIN/LAUNCHER intent. It prints what that
 * first screen holds. Run it with: mvn -q test -Pstart
 */
package com.evrevel.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrevel.ht471a.MysqDatabase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        MysqDatabase.ip = UploadServer.start(0)
        ReceiverStandIn().install()
        AndroidHost.startServices()
        val app = RuntimeEnvironment.getApplication()
        val first = AndroidHost.launch<android.app.Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        AndroidHost.runUntil(1.0) { false }
        println("Upload server: ${MysqDatabase.ip}")
        println("${first.javaClass.simpleName} shows:")
        texts(first.window.decorView).forEach { println("  $it") }
        UploadServer.stop()
        UploadServer.stopMariaDb()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
