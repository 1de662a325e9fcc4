package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Drawing is done by native code, through the paintContext* calls on the PaintContext that
 * onDraw hands to onPaint.
 */
public class PRCustomPaintView extends View
{
    static class PaintContext
    {
        Canvas canvas;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path;
        int strokeColor;
        int fillColor;
    }

    private final PaintContext paintContext = new PaintContext();

    public PRCustomPaintView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        paintContext.canvas = canvas;
        PyramidUIJNI.onPaint(PyramidUIJNI.viewGetUserObject(this), paintContext);
        paintContext.canvas = null;
    }
}
