/*
 * Keeps one process-wide bridge between Android views and a native UI context created through
 * PyramidUIJNI. getInstance must first run on the main thread: it initialises the native side with
 * the application context, creates the context and builds the singleton. The nested keyboard
 * helper polls the input method window height every 500 ms on a main-thread handler and reports
 * changes to native code. Resume and pause callbacks for the main activity restart and stop that
 * polling.
 */
package com.eltator.pyramidui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PyramidUI
{
    /**
     * Set only after native init and context creation succeed, so a failed call leaves it null and
     * the next call tries again.
     */
    private static PyramidUI instance = null;

    /**
     * Native context handle; it is never zero here because getInstance rejects a zero handle.
     */
    private final long nativeContext;
    /**
     * Created with no looper argument, so it posts to the looper of the constructing thread;
     * getInstance constructs only on the main thread, so polling and focus changes run there.
     */
    private final Handler handler = new Handler();
    private final KeyboardHelper keyboardHelper;

    private PyramidUI(final long ctx, final Context appContext)
    {
        nativeContext = ctx;

        InputMethodManager inputMethodManager = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboardHelper = new KeyboardHelper(handler, inputMethodManager);
    }

    public static PyramidUI getInstance(Context context)
    {
        if (instance != null) {
            return instance;
        }

        // Checked before any native work, so a call from another thread returns null without
        // creating anything.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            DebugLog.error("initPyramidUI() must be called on the main UI thread!");
            return null;
        }

        PyramidUIJNI.init(context.getApplicationContext());

        long ctx = PyramidUIJNI.createContext();
        // A zero handle means native creation failed.
        if (ctx == 0)
        {
            DebugLog.error("Failed to create pyramidui context");
            return null;
        }

        instance = new PyramidUI(ctx, context.getApplicationContext());
        return instance;
    }

    private void startKeyboardPolling() {
        // Start polling for keyboard state
        keyboardHelper.start();
    }

    private void stopKeyboardPolling() {
        keyboardHelper.stop();
    }

    public void onActivityCreated(final Activity activity) {
    }

    public void onActivityResumed(final Activity activity) {
        // Only the native side's main activity affects polling. Stopping first removes any pending
        // poll, so a resume never leaves two poll loops queued.
        if (activity == PyramidUIJNI.getMainActivity())
        {
            stopKeyboardPolling();
            startKeyboardPolling();
        }
    }

    public void onActivityStopped(final Activity activity) {
    }

    public void onActivityPaused(final Activity activity) {
        if (activity == PyramidUIJNI.getMainActivity())
        {
            stopKeyboardPolling();
        }
    }

    private static class KeyboardHelper
    {
        private final Handler handler;
        private final InputMethodManager inputMethodManager;
        private final Method heightMethod;

        private int lastKeyboardHeight = 0;
        private WeakReference<View> focusedView = null;

        private final Runnable pollTask = new Runnable() {
            @Override
            public void run()
            {
                // With no input method manager or height method the task exits without re-posting,
                // so polling ends until start() is called again.
                if (inputMethodManager == null) {
                    return;
                }

                if (heightMethod == null) {
                    return;
                }

                int visibleHeight = 0;

                try {
                    // Reflective call; a non-Integer result or either exception also returns
                    // before the re-post at the end, ending the poll loop.
                    Object visibleHeightObj = heightMethod.invoke(inputMethodManager);
                    if (!(visibleHeightObj instanceof Integer)) {
                        return;
                    }

                    visibleHeight = (int)visibleHeightObj;
                } catch (InvocationTargetException e) {
                    return;
                } catch (IllegalAccessException e) {
                    return;
                }

                final Activity mainActivity = PyramidUIJNI.getMainActivity();
                final View curFocusedView = (mainActivity != null) ? mainActivity.getCurrentFocus() : null;
                final View prevFocusedView = (focusedView != null) ? focusedView.get() : null;

                if (lastKeyboardHeight != visibleHeight) {
                    final boolean visible = (visibleHeight > 0);
                    // Height reaches native code scaled by dpPerPixel: 600 px at 0.5 becomes 300.
                    // Only changes are sent, including the drop to 0 when the keyboard hides.
                    PyramidUIJNI.keyboardChanged(visible, visibleHeight * PyramidUIJNI.dpPerPixel);
                    lastKeyboardHeight = visibleHeight;
                }

                if (visibleHeight > 0) // Keyboard is visible
                {
                    // While the keyboard shows, the focused view is remembered weakly so a later
                    // poll with the keyboard hidden can tell whether focus stayed on the same
                    // view, without keeping that view alive.
                    if (prevFocusedView != curFocusedView) {
                        if (curFocusedView != null) {
                            focusedView = new WeakReference(curFocusedView);
                        }
                        else {
                            focusedView = null;
                        }
                    }
                }
                else
                {
                    // Keyboard hidden while a text view still has focus: make its parents focusable and request focus on them
                    if (prevFocusedView != null && curFocusedView == prevFocusedView && (prevFocusedView instanceof TextView)) {
                        for (ViewParent parent = curFocusedView.getParent(); parent != null; parent = parent.getParent())
                        {
                            if (parent instanceof ViewGroup) {
                                ViewGroup vg = (ViewGroup)parent;
                                vg.setFocusable(true);
                                vg.setFocusableInTouchMode(true);
                                vg.requestFocus();
                            }
                        }
                    }
                }

                // Re-posting itself keeps the loop going; stop() removes the pending copy.
                handler.postDelayed(this, 500);
            }
        };

        KeyboardHelper(final Handler handler, final InputMethodManager inputMethodManager)
        {
            this.handler = handler;

            // getInputMethodWindowVisibleHeight() - for detecting keyboard height/visibility
            Method heightMethod = null;
            try {
                // Looked up once by name; where it does not exist the field stays null and the
                // task never polls.
                heightMethod = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
            }
            catch (NoSuchMethodException ex) {
            }
            this.heightMethod = heightMethod;

            this.inputMethodManager = inputMethodManager;

            // Polling starts at construction when both are available, before any activity
            // callback.
            if (this.inputMethodManager != null && this.heightMethod != null) {
                start();
            }
        }

        void start() {
            handler.postDelayed(pollTask, 500);
        }

        void stop() {
            handler.removeCallbacks(pollTask);
        }
    }
}
