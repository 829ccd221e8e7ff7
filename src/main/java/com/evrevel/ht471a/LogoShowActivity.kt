/*
 * Shows the start screen with agree controls and moves on to ShowTruckActivity when one is tapped.
 * On creation it loads the language, hides the navigation bar, registers with EventBus and posts a
 * ClassEvent that its own subscriber receives, which relabels the views. Touching either agree
 * view tints imageView3 by changing its saturation, and a click opens the next screen and closes
 * this one.
 */
package com.evrevel.ht471a

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.evrevel.languagesetting.ClassEvent
import com.evrevel.languagesetting.OrangeLanguage
import com.evrevel.languagesetting.util.ViewUtil
import com.evrevel.languagesetting.widget.AppButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LogoShowActivity : Activity() {
    var pref: SharedPreferences? = null
    var agree: RelativeLayout? = null
    var imageView3: ImageView? = null
    var safety_agree: AppButton? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo_show)
        SetUi()
        SetWindows()
        // Registration has to come before the post below, or this activity would not receive its
        // own ClassEvent and its texts would not be updated.
        EventBus.getDefault().register(this)
        val event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)
        touchView()
    }

    fun touchView() {
        agree = findViewById<View>(R.id.agree) as RelativeLayout
        imageView3 = findViewById<View>(R.id.imageView3) as ImageView
        safety_agree = findViewById<View>(R.id.safety_agree) as AppButton
        // Both views get the same listener setup, so pressing either gives the same tint feedback
        // and the same navigation.
        val views = arrayOf(agree, safety_agree)
        for (i in views.indices) {
            views[i]!!.setOnTouchListener(View.OnTouchListener { view, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_MOVE || motionEvent.action == MotionEvent.ACTION_DOWN) { //Pressed: raise the saturation
                    Log.e("ACTION_MOVE", "" + motionEvent.action)
                    //Set color filter color filter
                    val matrix = ColorMatrix()
                    matrix.setSaturation(3f)
                    val filter = ColorMatrixColorFilter(matrix)
                    imageView3!!.colorFilter = filter //Apply the saturation filter
                }
                if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) { //Released: restore the saturation
                    val matrix = ColorMatrix()
                    matrix.setSaturation(1f) //Normal saturation
                    val filter = ColorMatrixColorFilter(matrix)
                    imageView3!!.colorFilter = filter //Apply the normal saturation
                }
                // Returning false leaves the touch unconsumed, so the view still detects the tap
                // and the click listener below runs.
                false
            })
            views[i]!!.setOnClickListener { onClickAgree() }
        }
    }

    private fun SetWindows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun SetUi() {
        OrangeLanguage.LoadLanguage(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Focus changes can bring the system bars back, so the flags are set again each time
            // focus returns.
            SetWindows()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate; without it EventBus would keep delivering
        // events to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(event: ClassEvent) {
        // Every ClassEvent posted while this activity is registered, including the one from
        // onCreate, refreshes the language of the views under the content root.
        Log.d("test", "LangeChangeActivity got message:" + event)
        ViewUtil.updateViewLanguage(findViewById(android.R.id.content))
    }

    fun onClickAgree() {
        startActivity(Intent(this, ShowTruckActivity::class.java))
        // finish removes this screen from the back stack, so Back from ShowTruckActivity does not
        // return here.
        finish()
    }
}
