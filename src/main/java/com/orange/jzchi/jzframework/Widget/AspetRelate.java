/*
 * RelativeLayout whose height is tied to its measured width through a ratio. Only the two-argument
 * constructor reads that ratio from XML attributes.
 */
package com.orange.jzchi.jzframework.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.orange.jzchi.R;

public class AspetRelate extends RelativeLayout {

    /**
     * Width divided by height. A value of 1 keeps the view square, and 0 passes the parent's
     * height spec through unchanged.
     */
    Float ratio = 1f;


    public AspetRelate(Context context) {
        super(context);
    }

    public AspetRelate(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the ratio from the PieChart styleable with a default of 1. The TypedArray is
        // recycled in finally even if reading throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PieChart, 0, 0);
        try {
            ratio = ta.getFloat(R.styleable.PieChart_ratio, 1);
        } finally {
            ta.recycle();
        }
    }

    public AspetRelate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspetRelate(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height becomes width / ratio, truncated and forced EXACTLY, so a width of 300 with a
        // ratio of 1.5 gives a height of 200.
        int heightSpec = ratio != 0 ? (View.MeasureSpec.makeMeasureSpec((int) (width / ratio), View.MeasureSpec.EXACTLY)) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
