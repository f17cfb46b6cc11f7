/*
 * A TextView subclass that adds nothing: it only passes its context and XML attributes to
 * TextView.
 */
package com.fenremex.king.policy.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The task screen's countdown label. */
public class HomeCustomTextView1 extends TextView {
    public HomeCustomTextView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
