/*
 * ImageView that follows a dragging finger by shifting its own layout bounds on each move event.
 * While enabled it consumes the whole gesture; when disabled it passes touches on.
 */
package com.orange.jzchi.jzframework.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class DragImageView extends AppCompatImageView {

    /**
     * Touch point at ACTION_DOWN, in the view's own coordinates.
     */
    private float downX;
    private float downY;
    private long downTime;

    public DragImageView(Context context) {
        super(context);
    }

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Default handling runs first so that pressed and click behaviour still apply, but its
        // result is ignored.
        super.onTouchEvent(event);
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Event coordinates are relative to the view, which has already moved with the
                    // finger, so the offset from the grab point is the step to apply now. Grabbing
                    // at (10, 10) and moving to (15, 8) shifts the view 5 right and 2 up.
                    float moveX = event.getX() - downX;
                    float moveY = event.getY() - downY;
                    if (moveX != 0 || moveY != 0) {
                        int left = (int) (getLeft() + moveX);
                        int right = (int) (getRight() + moveX);
                        int top = (int) (getTop() + moveY);
                        int bottom = (int) (getBottom() + moveY);
                        this.layout(left, top, right, bottom);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    break;
            }
            // Returning true keeps the later events of the gesture coming to this view.
            return true;
        } else {
            return false;
        }

    }
}
