/*
 * Only forwards the inflation constructor to AppCompatTextView, so layouts can declare it by this
 * class name.
 */
package com.syvafen.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The text view of the app's layouts.
 */
public class TextView extends androidx.appcompat.widget.AppCompatTextView {
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
