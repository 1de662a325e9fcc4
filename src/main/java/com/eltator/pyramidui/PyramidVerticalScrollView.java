/*
 * Wraps one content child in a vertical scroll view whose content size and child positions come
 * from native layout, and reports drags and scrolls to native code. Touch events set a dragging
 * flag that onScrollChanged uses to send a begin-drag notice once per gesture, followed on every
 * scroll change by a scroll notice and a fresh native layout of the children.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.abb.watchdog.R;

public class PyramidVerticalScrollView extends ScrollView
{
    private final ContentLayout contentView;
    private boolean dragging = false;
    private boolean scrollBeginNotified = false;

    public PyramidVerticalScrollView(Context context) {
        super(context);

        contentView = new ContentLayout(context);

        addView(contentView);

        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    void setContentSize(int w, int h)
    {
        DebugLog.debug("PRVerticalScrollView.setContentSize w=" + w + " h=" + h);
        contentView.setContentSize(w, h);
    }

    @Override
    public boolean canScrollVertically (int direction) {
        // Returns true for both directions, so the view reports itself scrollable even when the
        // content fits; with OVER_SCROLL_ALWAYS the overscroll effect still shows.
        return true;
    }

    /** @return The content view height */
    int getContentHeight() {
        return contentView.getContentHeight();
    }
    /** @return The content view */
    ContentLayout getContentView() { return contentView; }
    /** @return The content view width */
    int getContentWidth() {
        return contentView.getContentWidth();
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // Places the content at the origin at its measured size; scrolling moves it by offset, not
        // by layout position.
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Native layout runs before measuring so the content size used below is current.
        PyramidUIJNI.viewgroupLayoutChildren(this);

        contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getContentWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentView.getContentHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {
        // The user data tag must already hold a Long, otherwise the unboxing cast fails on the
        // first scroll.
        long userData = (long)getTag(R.id.pyramidui_view_user_data_tag);

        if (dragging && !scrollBeginNotified)
        {
            PyramidUIJNI.scrollViewBeginDragging(userData);
            scrollBeginNotified = true;
        }

        PyramidUIJNI.scrollViewDidScroll(userData);

        super.onScrollChanged(l, t, oldl, oldt);

        // Runs after super has applied the new offset, so native layout sees the updated scroll
        // position.
        PyramidUIJNI.viewgroupLayoutChildren(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) 
    {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            dragging = true;
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
            dragging = false;
            // Resetting here lets the next drag send its own begin notice.
            scrollBeginNotified = false;
        }

        return super.onTouchEvent(ev);
    }
}
