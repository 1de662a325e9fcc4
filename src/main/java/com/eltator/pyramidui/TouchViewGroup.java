/*
 * Positions children at absolute coordinates chosen by native layout and forwards touches to
 * native code. In onMeasure the group takes its parent's size, lets native code update each
 * child's TouchLayoutParams, then measures the children at exactly those sizes; onLayout places
 * them at the stored left and top. Touches go through a single-pointer or multi-pointer handler
 * depending on the mode, with coordinates scaled by dpPerPixel before each native call. Children
 * whose layout params are not TouchLayoutParams are neither measured nor positioned.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class TouchViewGroup extends ViewGroup
{
    enum TouchMode
    {
        Disabled,
        SingleTouch,
        MultiTouch
    }

    /**
     * Absolute placement: left and top are pixel offsets inside this group, and width and height
     * are exact sizes.
     */
    public static class TouchLayoutParams extends LayoutParams {
        public int left;
        public int top;

        public TouchLayoutParams(final int left, final int top, final int width, final int height) {
            super(width, height);
            this.left = left;
            this.top = top;
        }
    }

    /**
     * Single touch until setTouchEventMode changes it.
     */
    private TouchMode touchMode = TouchMode.SingleTouch;
    /**
     * INVALID_POINTER_ID means no pointer is being tracked.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Last sent position per pointer id in multi-touch mode, used to skip moves that did not
     * change position.
     */
    private final HashMap<Integer, PointF> touchPoints = new HashMap();

    public TouchViewGroup(Context context) {
        super(context);
    }

    // Event types passed to native code: 0 began, 1 moved, 2 ended, 3 cancelled
    private void handleSingleTouch(MotionEvent event)
    {
        final int action = MotionEventCompat.getActionMasked(event);
        final int pointerIndex = MotionEventCompat.getActionIndex(event);
        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
        final float eventX = MotionEventCompat.getX(event, pointerIndex) * PyramidUIJNI.dpPerPixel;
        final float eventY = MotionEventCompat.getY(event, pointerIndex) * PyramidUIJNI.dpPerPixel;

        // Only ACTION_DOWN starts tracking; a pointer-down while nothing is tracked is ignored.
        if (activePointerId == MotionEvent.INVALID_POINTER_ID) // New touch
        {
            if (action == MotionEvent.ACTION_DOWN) {
                activePointerId = pointerId;

                PyramidUIJNI.viewSingleTouchEvent(this, 0, eventX, eventY);
            }
        }
        else // One or more touches in progress
        {
            if (action == MotionEvent.ACTION_MOVE)
            {
                // For ACTION_MOVE the action index is 0, so the id compared is that of the first
                // pointer in the event.
                if (activePointerId != pointerId) {
                    return;
                }

                PyramidUIJNI.viewSingleTouchEvent(this, 1, eventX, eventY);
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            {
                if (activePointerId != pointerId) { // This is for another pointer, so we don't care about it
                    return;
                }

                PyramidUIJNI.viewSingleTouchEvent(this, 2, eventX, eventY);

                if (activePointerId == pointerId) {
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                }
            }
            else if (action == MotionEvent.ACTION_CANCEL)
            {
                // Cancel ends tracking whichever pointer it concerns and sends zero coordinates.
                PyramidUIJNI.viewSingleTouchEvent(this, 3, 0, 0);
                activePointerId = MotionEvent.INVALID_POINTER_ID;
            }
        }
    }

    private void handleMultiTouch(MotionEvent event)
    {
        final int action = MotionEventCompat.getActionMasked(event);
        final int pointerIndex = MotionEventCompat.getActionIndex(event);
        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
        final float eventX = MotionEventCompat.getX(event, pointerIndex) * PyramidUIJNI.dpPerPixel;
        final float eventY = MotionEventCompat.getY(event, pointerIndex) * PyramidUIJNI.dpPerPixel;

        if (action == MotionEvent.ACTION_CANCEL)
        {
            // One cancel for all pointers is sent with id 0, and the stored positions are
            // forgotten.
            PyramidUIJNI.viewMultiTouchEvent(this, 3, 0, 0.0f, 0.0f, 0);
            touchPoints.clear();
        }
        else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) // New touch
        {
            // Began does not store a position; the pointer enters touchPoints on its first move.
            PyramidUIJNI.viewMultiTouchEvent(this, 0, pointerId, eventX, eventY, 0);
        }
        else if (action == MotionEvent.ACTION_MOVE) // One or more touches in progress
        {
            for (int i = 0; i < MotionEventCompat.getPointerCount(event); i++)
            {
                final int activeId = MotionEventCompat.getPointerId(event, i);
                final float x = MotionEventCompat.getX(event, i) * PyramidUIJNI.dpPerPixel;
                final float y = MotionEventCompat.getY(event, i) * PyramidUIJNI.dpPerPixel;

                if (touchPoints.containsKey(activeId))
                {
                    // PointF.equals(x, y) compares exact floats, so a move is sent only when the
                    // scaled position changed.
                    if (!touchPoints.get(activeId).equals(x, y)) {
                        PyramidUIJNI.viewMultiTouchEvent(this, 1, activeId, x, y, 0);
                        touchPoints.put(activeId, new PointF(x, y));
                    }
                }
                else {
                    PyramidUIJNI.viewMultiTouchEvent(this, 1, activeId, x, y, 0);
                    touchPoints.put(activeId, new PointF(x, y));
                }
            }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
        {
            // Removing the entry makes a reused id start fresh on its next move.
            touchPoints.remove(pointerId);
            PyramidUIJNI.viewMultiTouchEvent(this, 2, pointerId, eventX, eventY, 0);
        }
    }

    @Override
    public void addView(final View child, int index) {
        final LayoutParams params = child.getLayoutParams();
        if (params != null) {
            // A child arriving with match-parent params gets default TouchLayoutParams, which put
            // it at the origin with zero size until native layout sets real values.
            if (params instanceof PyramidUIJNI.MatchParentLayoutParams) {
                final LayoutParams newParams = generateDefaultLayoutParams();
                if (newParams == null) {
                    throw new IllegalArgumentException(
                            "generateDefaultLayoutParams must not return null");
                }
                child.setLayoutParams(newParams);
            }
        }

        super.addView(child, index);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new TouchLayoutParams(0,0,0,0);
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            if (child.getLayoutParams() instanceof TouchLayoutParams) {
                TouchLayoutParams tlp = (TouchLayoutParams)child.getLayoutParams();
                // Example: left 10, top 20 and a measured size of 100 by 50 place the child from
                // 10,20 to 110,70.
                child.layout(tlp.left, tlp.top, tlp.left + child.getMeasuredWidth(), tlp.top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Always takes the size offered by the parent, whatever the spec mode.
        // Set measured dimensions of this viewgroup
        setMeasuredDimension(w, h);

        // Runs after this group's size is set and before the children are measured, so they are
        // measured at the sizes native layout just stored.
        PyramidUIJNI.viewgroupLayoutChildren(this);

        // Have all children measure themselves with our updated sizes
        final int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            if (child.getLayoutParams() instanceof TouchLayoutParams) {
                TouchLayoutParams csp = (TouchLayoutParams)child.getLayoutParams();
                // Exact specs make each child's measured size equal its stored width and height.
                measureChild(child, MeasureSpec.makeMeasureSpec(csp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(csp.height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (touchMode == TouchMode.Disabled) {
            // Returning false lets the parent handle the event; returning true below claims the
            // gesture so its later events arrive here.
            return false;
        }

        if (touchMode == TouchMode.SingleTouch) {
            handleSingleTouch(ev);
        }
        else {
            handleMultiTouch(ev);
        }

        return true;
    }

    void setTouchEventMode(TouchMode mode)
    {
        touchMode = mode;
    }
}
