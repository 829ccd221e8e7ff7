/*
 * Lets the user pick English, Japanese or Traditional Chinese and keeps the open screen's text in
 * step through EventBus. onCreate registers this activity as a subscriber, loads the language
 * through OrangeLanguage and posts a ClassEvent, which onStringEvent receives along with any other
 * subscribers. It then marks the stored choice with its tab. Each language button switches the
 * language, shows only its own tab and posts another event.
 */
package com.evrevel.ht471a.Setting

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView

import com.evrevel.ht471a.R
import com.evrevel.languagesetting.ClassEvent
import com.evrevel.languagesetting.OrangeLanguage
import com.evrevel.languagesetting.util.ViewUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Activity_Language_Setting : Activity() {
    private lateinit var tab_en: ImageView
    private lateinit var tab_tw: ImageView
    private lateinit var tab_ja: ImageView
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_setting)
        tab_en = findViewById(R.id.tab_en)
        tab_tw = findViewById(R.id.tab_zh_tw)
        tab_ja = findViewById(R.id.tab_ja)

        //event bus: regist susbscriber
        EventBus.getDefault().register(this)


        //LoadLanguage
        OrangeLanguage.LoadLanguage(this)

        //NotifyAllAcitivties
        val event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)

        //default language
        pref = getSharedPreferences("Language_Setting", Context.MODE_PRIVATE)
        // Returns "en" when no choice is stored. A stored value outside the three cases marks no
        // tab.
        val mLanguage = pref.getString("Language", "en")
        when (mLanguage) {
            "en" -> tab_en.visibility = VISIBLE
            "ja" -> tab_ja.visibility = VISIBLE
            "zh_tw" -> tab_tw.visibility = VISIBLE
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    private lateinit var pref: SharedPreferences
    /**
     * A click on any other view switches no language but still posts the event below.
     */
    fun onClickLanguageSetting(v:View){
        when (v.id) {
            R.id.en -> {
                OrangeLanguage.SwitchLanguage(this@Activity_Language_Setting, "en")
                tab_en.visibility = VISIBLE
                tab_tw.visibility = INVISIBLE
                tab_ja.visibility = INVISIBLE
            }
            R.id.ja -> {
                OrangeLanguage.SwitchLanguage(this@Activity_Language_Setting, "ja")
                tab_en.visibility = INVISIBLE
                tab_tw.visibility = INVISIBLE
                tab_ja.visibility = VISIBLE
            }
            R.id.zh_tw -> {
                OrangeLanguage.SwitchLanguage(this@Activity_Language_Setting, "zh_tw")
                tab_en.visibility = INVISIBLE
                tab_tw.visibility = VISIBLE
                tab_ja.visibility = INVISIBLE
            }
        }
        //共通
        val event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)
    }
    // This method will be called when a ClassEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(event: ClassEvent) {
        Log.d("test", "LangeChangeActivity got message:$event")
        // ThreadMode.MAIN delivers the event on the main thread, where views may be changed. The
        // content root is passed to ViewUtil instead of single views.
        ViewUtil.updateViewLanguage(findViewById<View>(android.R.id.content))
    }
}
