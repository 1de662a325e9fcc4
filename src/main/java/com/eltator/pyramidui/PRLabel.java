package com.eltator.pyramidui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

public class PRLabel extends TextView
{
    /** @param fontSize The text size in pixels. */
    public PRLabel(Context context, float fontSize) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }
}
