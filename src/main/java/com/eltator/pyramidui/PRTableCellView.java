package com.eltator.pyramidui;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A horizontal drag goes to native code as a fraction of the cell width, and its release ends
 * the transform.
 */
public class PRTableCellView extends TouchViewGroup
{
    private float downX = 0.0f;

    public PRTableCellView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        final long obj = PyramidUIJNI.viewGetUserObject(this);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                PyramidUIJNI.tableViewCellHandleTransform(obj, (ev.getRawX() - downX) / getWidth());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                PyramidUIJNI.tableViewCellEndTransform(obj);
                break;
        }
        return super.onTouchEvent(ev);
    }
}
