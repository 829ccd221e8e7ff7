/*
 * Checks three parts of the framework under Robolectric against a running JzActivity:
 * PackageInformation reports the app's version name, version code and installed size, AspetRelate
 * derives its height from the width it is given, and DragImageView follows a finger by moving its
 * own frame.
 */
package com.orange.jzchi.jzframework

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.orange.jzchi.R
import com.orange.jzchi.jzframework.Widget.AspetRelate
import com.orange.jzchi.jzframework.Widget.DragImageView
import com.orange.jzchi.jzframework.util.PackageInformation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JzFrameworkTest {
    @Test
    fun widgetsMeasureAndDragAndPackageInformationReadsTheRunningActivity() {
        // setup() takes the activity through create, start and resume; PackageInformation takes no
        // context, so the activity is running before it is built.
        val activity = Robolectric.buildActivity(JzActivity::class.java).setup().get()
        assertEquals("4", PackageInformation().versionName)
        assertEquals(6, PackageInformation().versionCode)
        // The size is expected to equal the length in bytes of the APK at sourceDir.
        assertEquals(java.io.File(activity.applicationInfo.sourceDir).length(), PackageInformation().appSize)

        val box = AspetRelate(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "2.0").build())
        box.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // With ratio 2.0, a fixed width of 400 gives 400 / 2.0 = 200.
        assertEquals(200, box.measuredHeight)
        val square = AspetRelate(activity)
        square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // Without the attribute, height matches width, so 300 stays 300.
        assertEquals(300, square.measuredHeight)

        val image = DragImageView(activity)
        // The view is placed at the origin, so any later change in left and top comes from the
        // drag alone.
        image.layout(0, 0, 100, 100)
        val now = SystemClock.uptimeMillis()
        image.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        image.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30f, 40f, 0))
        // The finger moved from (10, 10) to (30, 40), a shift of (20, 30), which is where the
        // view's left and top are expected to end up.
        assertEquals(20, image.left)
        assertEquals(30, image.top)
    }
}
