package com.eltator.pyramidui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

/**
 * Text changes and focus changes go to native code, except text set through setTextWithoutEvent.
 */
public class PRTextEdit extends EditText
{
    private boolean sendTextEvents = true;

    /** @param fontSize The text size in pixels. */
    public PRTextEdit(Context context, float fontSize) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sendTextEvents) {
                    PyramidUIJNI.texteditTextChanged(PRTextEdit.this, PyramidUIJNI.stringToByteArray(s.toString()));
                }
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                PyramidUIJNI.texteditFocusChanged(PyramidUIJNI.viewGetUserObject(view), hasFocus);
            }
        });
    }

    void setTextWithoutEvent(String text)
    {
        sendTextEvents = false;
        setText(text);
        sendTextEvents = true;
    }

    // Types: 0 text, 1 password, 2 number, 3 email
    void setType(int type)
    {
        switch (type) {
            case 0:
                setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 1:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 2:
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 3:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                DebugLog.error("setType(): Invalid/Unknown type " + type);
        }
    }
}
