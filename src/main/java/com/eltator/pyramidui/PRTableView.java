package com.eltator.pyramidui;

import android.content.Context;

public class PRTableView extends TouchViewGroup
{
    public PRTableView(Context context) {
        super(context);
    }
}
