package com.eltator.pyramidui;

import android.content.Context;

/**
 * The content view of both scroll views. It holds the content size in pixels, which the scroll
 * view measures it with.
 */
public class ContentLayout extends TouchViewGroup
{
    private int contentWidth = 0;
    private int contentHeight = 0;

    public ContentLayout(Context context) {
        super(context);
    }

    void setContentSize(int w, int h)
    {
        contentWidth = w;
        contentHeight = h;
        requestLayout();
    }

    int getContentWidth() {
        return contentWidth;
    }

    int getContentHeight() {
        return contentHeight;
    }
}
