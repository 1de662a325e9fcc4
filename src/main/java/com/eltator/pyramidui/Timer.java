package com.eltator.pyramidui;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls timerFunc on the main looper after millis, and again every millis when repeat is set,
 * until cancel().
 */
public class Timer
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Timer(final int millis, final boolean repeat, final long ctx)
    {
        tick = new Runnable() {
            @Override
            public void run() {
                if (repeat) {
                    handler.postDelayed(this, millis);
                }
                PyramidUIJNI.timerFunc(ctx);
            }
        };
        handler.postDelayed(tick, millis);
    }

    public void cancel()
    {
        handler.removeCallbacks(tick);
    }
}
