/*
 * Checks the launch path: the launcher intent opens the logo screen with the agreement button, and
 * agreeing closes it and starts the truck screen. No AppSession is used, so no receiver is
 * connected.
 */
package com.evrevel.ht471a

import android.widget.TextView
import com.evrevel.languagesetting.widget.AppButton
import com.evrevel.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsTheAgreementAndAgreeingOpensTheTruckScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The intent comes from the package manager, so launching it as LogoShowActivity also ties
        // the launcher entry to that activity.
        val logo = AndroidHost.launch<LogoShowActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val agree = logo.findViewById<AppButton>(R.id.safety_agree)
        assertEquals(app.getString(R.string.agree), agree.text.toString())
        agree.performClick()
        assertTrue(logo.isFinishing)
        assertEquals(ShowTruckActivity::class.java.name, shadowOf(logo).nextStartedActivity.component!!.className)
    }
}
