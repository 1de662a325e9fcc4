package com.eltator.pyramidui;

import android.util.Log;

/**
 * Wrapper around android.util.Log with the fixed tag "pyramidui" and one global level filter.
 */
public class DebugLog
{
    /**
     * Levels run from 0 verbose to 4 error. A message is written when its level is greater than
     * or equal to minLogLevel, which PyramidUIJNI.setMinLogLevel() changes.
     */
    public static int minLogLevel = 1;

    public static void verbose(String msg) {
        if (minLogLevel <= 0)
            Log.v("pyramidui", msg);
    }

    public static void debug(String msg) {
        if (minLogLevel <= 1)
            Log.d("pyramidui", msg);
    }

    public static void info(String msg) {
        if (minLogLevel <= 2)
            Log.i("pyramidui", msg);
    }

    public static void warning(String msg) {
        if (minLogLevel <= 3)
            Log.w("pyramidui", msg);
    }

    public static void error(String msg) {
        if (minLogLevel <= 4)
            Log.e("pyramidui", msg);
    }
}
