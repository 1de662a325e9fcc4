package com.eltator.pyramidui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A horizontal bar whose progress runs from 0 to 10000, as progressBarSetValue scales it.
 */
public class PRProgressBar extends ProgressBar
{
    public PRProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(10000);
    }
}
