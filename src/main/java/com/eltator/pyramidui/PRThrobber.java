package com.eltator.pyramidui;

import android.content.Context;
import android.widget.ProgressBar;

public class PRThrobber extends ProgressBar
{
    public PRThrobber(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
