/*
 * Checks the other-settings screen: the hidden engineer switch, the version and device name,
 * keep-screen-on and the link to the language screen. A second test checks that picking a language
 * relabels screens that are already open. Screens are launched directly through AndroidHost, and
 * each test's session is stopped after it.
 */
package com.evrevel.ht471a

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.Setting.Activity_Language_Setting
import com.evrevel.ht471a.Setting.Activity_OtherSetting
import com.evrevel.languagesetting.widget.AppButton
import com.evrevel.stubs.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherSettingsTest {
    private val session = AppSession()

    @After
    fun stop() = session.stop()

    @Test
    fun fiveTapsOpenEngineerModeAndKeepScreenReachesTheHomeScreen() {
        // The device name field is filled from PublicBeans when the screen is created, so the
        // serial is set before launch.
        PublicBeans.serialNumber = "RX_BLE000117"
        val other = AndroidHost.launch<Activity_OtherSetting>(Intent(session.app, Activity_OtherSetting::class.java))
        val engineer = other.findViewById<View>(R.id.engineer_mode)
        assertEquals(View.GONE, engineer.visibility)
        // Five taps on the hidden area reveal engineer mode and store it in the Other_Setting
        // preferences, the same flag the home screen test sets by hand.
        repeat(5) { other.findViewById<View>(R.id.engineer_open).performClick() }
        assertEquals(View.VISIBLE, engineer.visibility)
        assertTrue(session.app.getSharedPreferences("Other_Setting", Context.MODE_PRIVATE).getBoolean("Engineer_Mode", false))
        assertEquals("4", other.findViewById<TextView>(R.id.sw_ver_text).text.toString())
        assertEquals("RX_BLE000117", other.findViewById<TextView>(R.id.device_name_text).text.toString())

        // Keep-screen is applied by screens created afterwards, so a new home screen is launched
        // to read its window flag.
        other.findViewById<View>(R.id.setting_keep_screen).performClick()
        val home = AndroidHost.launch<Activity_HomeScreen>(Intent(session.app, Activity_HomeScreen::class.java))
        assertTrue(home.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        other.findViewById<View>(R.id.language).performClick()
        assertEquals(Activity_Language_Setting::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
    }

    @Test
    fun choosingALanguageRelabelsTheOpenScreens() {
        // The logo and home screens are opened before the language changes. The asserts therefore
        // show that screens already on display take the new strings without being recreated.
        val logo = AndroidHost.launch<LogoShowActivity>(Intent(session.app, LogoShowActivity::class.java))
        val language = AndroidHost.launch<Activity_Language_Setting>(Intent(session.app, Activity_Language_Setting::class.java))
        val agree = logo.findViewById<AppButton>(R.id.safety_agree)
        val tires = AndroidHost.launch<Activity_HomeScreen>(Intent(session.app, Activity_HomeScreen::class.java)).findViewById<TextView>(R.id.home_screen_tab2)
        language.findViewById<View>(R.id.ja).performClick()
        assertEquals("同意する", agree.text.toString())
        assertEquals("タイヤ", tires.text.toString())
        // The tab_ja marker shows which language is chosen.
        assertEquals(View.VISIBLE, language.findViewById<View>(R.id.tab_ja).visibility)
        // Traditional Chinese and then English relabel the same button again, so switching works
        // in every direction tested.
        language.findViewById<View>(R.id.zh_tw).performClick()
        assertEquals("同意", agree.text.toString())
        language.findViewById<View>(R.id.en).performClick()
        assertEquals("Agree", agree.text.toString())
    }
}
