package com.eltator.pyramidui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.abb.watchdog.R;

/**
 * The horizontal twin of PyramidVerticalScrollView, with the same members and events.
 */
public class PRHorizontalScrollView extends HorizontalScrollView
{
    private final ContentLayout contentView;
    private boolean dragging = false;
    private boolean scrollBeginNotified = false;

    public PRHorizontalScrollView(Context context) {
        super(context);

        contentView = new ContentLayout(context);

        addView(contentView);

        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    void setContentSize(int w, int h)
    {
        DebugLog.debug("PRHorizontalScrollView.setContentSize w=" + w + " h=" + h);
        contentView.setContentSize(w, h);
    }

    @Override
    public boolean canScrollHorizontally (int direction) {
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
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        PyramidUIJNI.viewgroupLayoutChildren(this);

        contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getContentWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentView.getContentHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {
        long userData = (long)getTag(R.id.pyramidui_view_user_data_tag);

        if (dragging && !scrollBeginNotified)
        {
            PyramidUIJNI.scrollViewBeginDragging(userData);
            scrollBeginNotified = true;
        }

        PyramidUIJNI.scrollViewDidScroll(userData);

        super.onScrollChanged(l, t, oldl, oldt);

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
            scrollBeginNotified = false;
        }

        return super.onTouchEvent(ev);
    }
}
