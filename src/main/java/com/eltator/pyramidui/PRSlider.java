package com.eltator.pyramidui;

import android.content.Context;
import android.widget.SeekBar;

/**
 * A SeekBar over numSteps steps between minValue and maxValue. A change by the user goes to
 * native code as a value in that range.
 */
public class PRSlider extends SeekBar
{
    private float minValue = 0.0f;
    private float maxValue = 1.0f;

    public PRSlider(Context context) {
        super(context);

        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    PyramidUIJNI.sliderValueChanged(PyramidUIJNI.viewGetUserObject(PRSlider.this),
                        minValue + (maxValue - minValue) * progress / getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    void setValues(int numSteps, float minValue, float maxValue, float currentValue)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
        setMax(numSteps);
        setProgress(Math.round((currentValue - minValue) / (maxValue - minValue) * numSteps));
    }
}
