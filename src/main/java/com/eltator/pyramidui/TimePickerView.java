/*
 * Shows a duration or time of day as two NumberPickers between two text labels and reports the
 * total in seconds to native code. The mode picks the units: minutes and seconds, or hours and
 * minutes for both hour modes, with HOUR_MINUTE also fixing the range to one day. A picker's value
 * is reported only when it is not scrolling or when its scroll comes to rest. Repeated values are
 * dropped through lastValues, and a total outside the range is clamped back through setSeconds
 * before the report.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.abb.watchdog.R;

public class TimePickerView extends LinearLayout implements NumberPicker.OnScrollListener
{
    static public int MODE_NONE = -1;
    static public int MODE_MINUTES_SECONDS = 0;
    static public int MODE_HOURS_MINUTES = 1;
    static public int MODE_HOUR_MINUTE = 2;

    private int mode = MODE_NONE;
    private long minSeconds = 0;
    private long maxSeconds = 100;

    /**
     * Index 0 holds the larger unit and index 1 the smaller; the other arrays use the same
     * indexing.
     */
    private NumberPicker[] pickers = {null, null};
    private boolean[] scrolling = {false, false};
    /**
     * Last handled value per picker; -1 lets the first real value through.
     */
    private int[] lastValues = {-1, -1};
    private TextView[] labels = {null, null};


    public TimePickerView(Context context) {
        super(context);

        // 20 dp in pixels; at density 2 this gives a 40 px gap between each label and its picker.
        final int labelspacing = (int)(20.0f * PyramidUIJNI.density);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        labels[0] = new TextView(getContext());
        labels[0].setGravity(Gravity.CENTER);
        labels[0].setPadding(0, 0, labelspacing, 0);
        addView(labels[0], labelParams);

        for (int i=0; i<2; i++)
        {
            pickers[i] = new NumberPicker(getContext());

            final int pickerIndex = i;
            pickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                    // Mid-scroll changes are skipped; onScrollStateChange reports the settled
                    // value when the picker goes idle.
                    if (scrolling[pickerIndex] == false) {
                        onPickerValueChanged(pickerIndex, newValue);
                    }
                }
            });

            pickers[i].setOnScrollListener(this);
            addView(pickers[i]);
        }

        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        labels[1] = new TextView(getContext());
        labels[1].setGravity(Gravity.CENTER);
        labels[1].setPadding(labelspacing, 0, 0, 0);
        addView(labels[1], labelParams);

        // mode starts as MODE_NONE, so this call is not skipped and sets the labels.
        setMode(MODE_MINUTES_SECONDS);
    }

    private void onPickerValueChanged(int pickerIndex, int newValue)
    {
        if (newValue == lastValues[pickerIndex]) {
            return;
        }
        lastValues[pickerIndex] = newValue;

        long secs = getSeconds();
        if (secs < minSeconds || secs > maxSeconds) {
            // Moves the pickers back into range; the report below then reads the clamped total.
            setSeconds(secs);
        }

        PyramidUIJNI.timepickerValueChanged((Long)getTag(R.id.pyramidui_view_user_data_tag), getSeconds());
    }

    public void setRange(long min, long max)
    {
        minSeconds = min;
        maxSeconds = max;

        if (mode == MODE_MINUTES_SECONDS) {
            // Only the larger unit's maximum follows max; min is not applied to the pickers and is
            // kept by clamping instead. A max of 3599 gives 59 minutes.
            long minutes = maxSeconds / 60;
            pickers[0].setMaxValue((int)minutes);
            pickers[1].setMaxValue(59);
        }
        else if (mode == MODE_HOURS_MINUTES || mode == MODE_HOUR_MINUTE) {
            // With the one-day range of 86399 seconds this gives 23 hours.
            long hours = maxSeconds / (60 * 60);
            pickers[0].setMaxValue((int)hours);
            pickers[1].setMaxValue(59);
        }
    }

    public long getSeconds()
    {
        long seconds;

        if (mode == MODE_MINUTES_SECONDS) {
            // Example: pickers at 2 and 30 give 150 seconds; in the hour modes, 1 and 30 give
            // 5400.
            seconds = pickers[0].getValue() * 60;
            seconds += pickers[1].getValue();
        }
        else if (mode == MODE_HOURS_MINUTES || mode == MODE_HOUR_MINUTE) {
            seconds = pickers[0].getValue() * (60 * 60);
            seconds += pickers[1].getValue() * 60;
        }
        else {
            // MODE_NONE, or any other mode value, reads as zero.
            seconds = 0;
        }

        return seconds;
    }

    @Override
    public void onScrollStateChange(NumberPicker numberPicker, int scrollState)
    {
        for (int pickerIndex = 0; pickerIndex<2; pickerIndex++)
        {
            // Matched by identity, so only the picker whose state changed is updated.
            if (numberPicker == pickers[pickerIndex])
            {
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrolling[pickerIndex] = false;
                    onPickerValueChanged(pickerIndex, numberPicker.getValue());
                }
                else {
                    scrolling[pickerIndex] = true;
                }
            }
        }
    }

    public void setMode(int m)
    {
        if (m == mode) {
            return;
        }

        mode = m;

        // Only HOUR_MINUTE sets a range; the other modes keep whatever range and picker maximums
        // were set before.
        if (m == MODE_MINUTES_SECONDS) {
            labels[0].setText("Minutes");
            labels[1].setText("Seconds");
        }
        else if (m == MODE_HOURS_MINUTES) {
            labels[0].setText("Hours");
            labels[1].setText("Minutes");
        }
        else if (m == MODE_HOUR_MINUTE) {
            labels[0].setText("Hour");
            labels[1].setText("Minute");
            setRange(0, (24 * 60 * 60) - 1);
        }
    }

    public void setSeconds(long seconds)
    {
        if (seconds < minSeconds) {
            seconds = minSeconds;
        }
        else if (seconds > maxSeconds) {
            seconds = maxSeconds;
        }

        long units = 0;
        long rem = 0;

        if (mode == MODE_MINUTES_SECONDS) {
            units = seconds / 60;
            rem = seconds % 60;
            pickers[0].setValue((int)units);
            pickers[1].setValue((int)rem);
        }
        else if (mode == MODE_HOURS_MINUTES || mode == MODE_HOUR_MINUTE) {
            units = seconds / (60 * 60);
            // Example: 5430 gives 1 hour, leaves 1830, which gives 30 minutes; the last 30 seconds
            // are dropped, so getSeconds then returns 5400.
            seconds -= (units * 60 * 60);
            rem = seconds / 60;
            pickers[0].setValue((int)units);
            pickers[1].setValue((int)rem);
        }
        // The pickers now show new values, so a later user change back to the old ones counts.
        lastValues[0] = pickers[0].getValue();
        lastValues[1] = pickers[1].getValue();
    }
}
