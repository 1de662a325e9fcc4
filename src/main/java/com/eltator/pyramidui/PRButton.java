package com.eltator.pyramidui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Touch down, up and cancel go to native code with the button's native object.
 */
public class PRButton extends Button
{
    public PRButton(Context context) {
        super(context);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final long obj = PyramidUIJNI.viewGetUserObject(view);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        PyramidUIJNI.buttonDown(obj);
                        break;
                    case MotionEvent.ACTION_UP:
                        PyramidUIJNI.buttonUp(obj);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        PyramidUIJNI.buttonCancel(obj);
                        break;
                }
                // The button itself still handles the touch, for its pressed state.
                return false;
            }
        });
    }
}
