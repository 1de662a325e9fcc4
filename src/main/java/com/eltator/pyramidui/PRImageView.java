package com.eltator.pyramidui;

import android.content.Context;
import android.widget.ImageView;

public class PRImageView extends ImageView
{
    public PRImageView(Context context) {
        super(context);
    }
}
