/*
 * Exercises the Java half of the PyramidUI bridge and the presence detector helpers under
 * Robolectric. Each test calls PyramidUIJNI or PresenceDetectorJNI entry points directly. It then
 * checks either the resulting Android view state or the callback strings that show up in
 * log("native"), using assertLogged. start() builds a fresh MainActivity for every test and keeps
 * its content root as the parent for added views. restoreLogLevels() resets the two static log
 * thresholds that loggingFiltersByLevel raises. Timers, animations, posted work and keyboard
 * polling only move forward when idle() advances the main looper.
 */
package com.eltator.pyramidui;

import static de.evmevan.presencedetector.MainActivityTest.assertLogged;
import static de.evmevan.presencedetector.MainActivityTest.b;
import static de.evmevan.presencedetector.MainActivityTest.log;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.evmevan.presencedetector.AppLog;
import de.evmevan.presencedetector.AppUtils;
import de.evmevan.presencedetector.MainActivity;
import de.evmevan.presencedetector.PresenceDetectorJNI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PyramidUITest
{
    /**
     * Rebuilt in start() for every test; JNI calls that take a Context are handed this activity.
     */
    private MainActivity activity;
    /**
     * The view MainActivity set as its content; add() inserts test views here so they are attached
     * and take part in layout and touch dispatch.
     */
    private ViewGroup root;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the content view exists
        // before findViewById looks for it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void restoreLogLevels() {
        // Both thresholds are static, so without this reset a later test could lose the debug
        // lines it looks for.
        AppLog.logLevel = AppLog.LOG_DEBUG;
        DebugLog.minLogLevel = 1;
    }

    /**
     * The bridge passes all text as UTF-8 byte arrays in both directions, so results are decoded
     * before comparing.
     */
    private static String s(byte[] b) { return AppUtils.decodeUtf8(b); }
    /**
     * Runs main-looper tasks due within the given time; idle(0) runs only what is already due,
     * such as a posted layout pass or a posted callback.
     */
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private View create(int viewClass, long obj) {
        // viewClass is the index into the class table checked in viewTreeHoldsEveryViewClass. obj
        // is the user object echoed back in callbacks, for example the 42 in
        // texteditTextChanged(42, typed).
        return PyramidUIJNI.viewCreate(viewClass, activity, obj);
    }

    /** Creates a view with the given frame in the main view and lays it out. */
    private View add(int viewClass, long obj, float... frame) {
        View view = create(viewClass, obj);
        // The frame is {x, y, width, height}, read back unchanged by viewGetFrame in the geometry
        // test.
        PyramidUIJNI.viewSetFrame(view, frame);
        PyramidUIJNI.viewgroupInsertChildView(root, view, 0);
        // Lets the posted layout run so getLeft() and touch hit tests see the new frame.
        idle(0);
        return view;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // A single-pointer event with down time 0 and no meta state; x and y are relative to the
        // view it is dispatched to.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    // ----- de.evmevan.presencedetector jobs that reach PyramidUIJNI -----

    @Test
    public void passwordsAreStoredEncryptedUnderTheAndroidId() {
        // The stored password is tied to this ANDROID_ID; the test changes it at the end to show
        // the same entry becomes unreadable.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PresenceDetectorJNI.storePassword(b("pw"), b("secret"));
        assertEquals("secret", s(PresenceDetectorJNI.readPassword(b("pw"))));
        // The default "secret" makes the assert also fail if nothing was stored under "pw", so it
        // proves an entry exists and that it is not plain text.
        assertFalse(activity.getSharedPreferences("presencedetector.sp", 0).getString("pw", "secret").contains("secret"));

        // Saved through PyramidUIJNI and read through PresenceDetectorJNI, so both bridges share
        // one password store.
        assertTrue(PyramidUIJNI.utilsSavePassword(b("ui"), b("geheim")));
        assertEquals("geheim", s(PresenceDetectorJNI.readPassword(b("ui"))));
        assertEquals("geheim", s(PyramidUIJNI.utilsLoadPassword(b("ui"))));
        assertTrue(PyramidUIJNI.utilsDeletePassword(b("ui")));
        assertNull(PyramidUIJNI.utilsLoadPassword(b("ui")));

        // Another device's ID gives another key, which can't read the password.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device-id-20");
        // A wrong key yields null rather than garbled text.
        assertNull(PresenceDetectorJNI.readPassword(b("pw")));
    }

    @Test
    public void assetsLoadWholeOrUpToTheLimit() {
        // A limit of 9 returns only the first 9 bytes; -1 reads the whole 56-byte file.
        assertEquals("Presence ", s(PresenceDetectorJNI.loadAssetsFile(b("data/sample.txt"), 9)));
        assertEquals(56, PresenceDetectorJNI.loadAssetsFile(b("data/sample.txt"), -1).length);
        // A missing asset gives null, not an empty array.
        assertNull(PresenceDetectorJNI.loadAssetsFile(b("data/missing.txt"), -1));
        // Listing returns names relative to the given directory, without the "data/" prefix.
        assertEquals("sample.txt", s(PyramidUIJNI.appListAssetFiles(b("data"))[0]));
        assertEquals("Presence detector", s(PyramidUIJNI.appLoadAssetsFile(b("data/sample.txt"), 17)));
        assertNull(PyramidUIJNI.appLoadAssetsFile(b("data/missing.txt"), -1));
    }

    @Test
    public void appAndDeviceInfo() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("1.5.0-1805242", s(PresenceDetectorJNI.appVersionString()));
        // deviceUUID returns the ANDROID_ID set above unchanged.
        assertEquals("0123456789abcdef", s(PresenceDetectorJNI.deviceUUID()));

        // The first argument picks the value and the second is the target echoed in the
        // valueSetTo* callback, which is how the answer comes back.
        PyramidUIJNI.appGetSystemInfo(5, 75);
        PyramidUIJNI.appGetSystemInfo(6, 76);
        PyramidUIJNI.appGetSystemInfo(7, 77);
        PyramidUIJNI.appGetSystemInfo(9, 79);
        assertLogged("valueSetToString(75, com.abb.watchdog)", "valueSetToString(76, 1.5.0)",
            "valueSetToInt32(77, 1805242)", "valueSetToInt32(79, 28)");

        assertEquals(Build.MANUFACTURER + "/" + Build.MODEL, s(PyramidUIJNI.utilsMyDeviceName()));
        String uuid = s(PyramidUIJNI.utilsNewUUID());
        // Parsing and re-printing must give the same string, so the new UUID is in canonical form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // Two calls must differ, so each call makes a fresh UUID.
        assertFalse(uuid.equals(s(PyramidUIJNI.utilsNewUUID())));
        assertEquals(activity.getFilesDir().getPath(), s(PyramidUIJNI.appGetDirectoryPath(1)));
        // An unknown directory key gives an empty string, not null.
        assertEquals("", s(PyramidUIJNI.appGetDirectoryPath(7)));
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void portraitScreenSizeHasTheShorterSideAsWidth() {
        // The qualifiers make a landscape 470x320 dp screen, yet key 0 answers 320 and key 1
        // answers 470. The shorter side is always reported as width; key 10 answers 470 as well.
        PyramidUIJNI.appGetSystemInfo(0, 70);
        PyramidUIJNI.appGetSystemInfo(1, 71);
        PyramidUIJNI.appGetSystemInfo(10, 72);
        assertLogged("valueSetToFloat(70, 320)", "valueSetToFloat(71, 470)", "valueSetToFloat(72, 470)");
    }

    @Test
    public void loggingFiltersByLevel() {
        // MainActivity's startup logging includes the version name line.
        assertTrue(log("presencedet").contains("    Version name: 1.5.0\n"));

        // AppLog and DebugLog have separate thresholds, one set through each bridge.
        PresenceDetectorJNI.setMinLogLevel(AppLog.LOG_WARN);
        AppLog.info("hidden info");
        AppLog.warn("shown warning");
        // Level 0 lets verbose output through; level 4 drops warnings but keeps errors.
        PyramidUIJNI.setMinLogLevel(0);
        DebugLog.verbose("shown verbose");
        PyramidUIJNI.setMinLogLevel(4);
        DebugLog.warning("hidden warning");
        DebugLog.error("shown error");

        assertFalse(log("presencedet").contains("hidden info"));
        // endsWith shows the warning was the last line written, so the info line before it was
        // dropped.
        assertTrue(log("presencedet").endsWith("shown warning\n"));
        assertTrue(log("pyramidui").endsWith("shown verbose\nshown error\n"));
        assertFalse(log("pyramidui").contains("hidden warning"));
    }

    // ----- com.eltator.pyramidui -----

    @Test
    public void viewTreeHoldsEveryViewClass() {
        // The array index is the viewClass code, so the order must match the bridge's numbering.
        // Index 18 (classes.length) is out of range and yields null.
        Class<?>[] classes = { View.class, TouchViewGroup.class, PRLabel.class, PRTextEdit.class, PRButton.class,
            PyramidVerticalScrollView.class, PRImageView.class, PRGlView.class, PRSwitch.class, PRThrobber.class,
            PRSlider.class, TimePickerView.class, PRProgressBar.class, PRHorizontalScrollView.class,
            PRCustomPaintView.class, AssetWebView.class, PRTableView.class, PRTableCellView.class };
        for (int i = 0; i < classes.length; i++) {
            View view = create(i, 100 + i);
            assertSame(classes[i], view.getClass());
            assertEquals(100 + i, PyramidUIJNI.viewGetUserObject(view));
        }
        assertNull(create(classes.length, 1));

        // Children of scroll views live in their content view.
        for (int scrollClass : new int[] { 1, 5, 13 }) {
            View group = create(scrollClass, 1);
            View first = create(2, 2);
            View second = create(2, 3);
            PyramidUIJNI.viewgroupInsertChildView(group, first, 0);
            // Inserting at index 0 pushes the first child to index 1.
            PyramidUIJNI.viewgroupInsertChildView(group, second, 0);
            assertEquals(2, PyramidUIJNI.viewgroupChildCount(group));
            assertEquals(0, PyramidUIJNI.viewgroupChildIndex(group, second));
            assertSame(first, PyramidUIJNI.viewgroupChildAt(group, 1));
            // For the scroll views, the parent is the inner TouchViewGroup that holds the content,
            // not the scroll view itself.
            assertTrue(PyramidUIJNI.viewGetParent(first) instanceof TouchViewGroup);

            assertTrue(PyramidUIJNI.viewRemoveFromParent(first));
            // A view that is already detached reports false.
            assertFalse(PyramidUIJNI.viewRemoveFromParent(first));
            // Destroying a view also detaches it, which leaves the count at 0.
            PyramidUIJNI.viewDestroy(second);
            assertEquals(0, PyramidUIJNI.viewgroupChildCount(group));
        }
    }

    @Test
    public void geometryInDpAndLayoutThroughTheCore() {
        View label = add(2, 11, 10, 20, 100, 40);
        View other = add(2, 12, 30, 50, 10, 10);
        assertArrayEquals(new float[] { 10, 20, 100, 40 }, PyramidUIJNI.viewGetFrame(label), 0.01f);
        assertEquals(10, label.getLeft());
        // Point (5,5) in the label is (15,25) in the root. Subtracting the other view's origin
        // (30,50) gives (-15,-25).
        assertArrayEquals(new float[] { -15, -25 }, PyramidUIJNI.appConvertPoint(label, other, 5, 5), 0.01f);

        // The asserts show index 1 is right and index 2 is top, so the array is not in top-first
        // order.
        PyramidUIJNI.viewSetPadding(label, new float[] { 1, 2, 3, 4 });
        assertEquals(2, label.getPaddingRight());
        assertEquals(3, label.getPaddingTop());
        assertArrayEquals(new float[] { 1, 2, 3, 4 }, PyramidUIJNI.viewGetPadding(label), 0.01f);

        PyramidUIJNI.viewSetText(label, b("Hi"));
        float[] fits = PyramidUIJNI.viewSizeThatFits(label, new float[] { 200, 100 });
        assertTrue(fits[0] > 0 && fits[0] < 200);
        // The PRThrobber (code 9) answers a fixed 50x50 whatever size is offered.
        assertArrayEquals(new float[] { 50, 50 }, PyramidUIJNI.viewSizeThatFits(create(9, 1), new float[] { 10, 10 }), 0);
        assertTrue(PyramidUIJNI.viewGetWindowSize(label)[1] > 0);

        // Clearing the log means only callbacks from this layout pass are checked.
        ShadowLog.clear();
        // Layout of the root ends in a viewgroupLayoutChildren callback with the root's user
        // object, but only after idle(0).
        PyramidUIJNI.viewLayout(root);
        idle(0);
        assertLogged("viewgroupLayoutChildren(" + PyramidUIJNI.viewGetUserObject(root) + ")");
    }

    @Test
    public void looksSetOnOneBackground() {
        View view = create(0, 1);
        PyramidUIJNI.viewSetVisible(view, false);
        assertFalse(PyramidUIJNI.viewIsVisible(view));
        PyramidUIJNI.viewSetAlpha(view, 0.5f);
        assertEquals(0.5f, PyramidUIJNI.viewGetAlpha(view), 0);
        PyramidUIJNI.viewSetRotation(view, 45);
        assertEquals(45, view.getRotation(), 0);
        PyramidUIJNI.viewSetEnabled(view, false);
        assertFalse(PyramidUIJNI.viewIsEnabled(view));

        // Background colour, border and corner radius all end up on one GradientDrawable.
        PyramidUIJNI.viewSetBackgroundColor(view, 0xff112233);
        PyramidUIJNI.viewSetBorder(view, 0.5f, Color.RED);
        PyramidUIJNI.viewSetCornerRadius(view, 4);
        assertEquals(0xff112233, PyramidUIJNI.viewGetBackgroundColor(view));
        GradientDrawable background = (GradientDrawable)view.getBackground();
        assertEquals(4, background.getCornerRadius(), 0);

        PyramidUIJNI.viewSetRadialGradient(view, 0, 0, 8, Color.RED, Color.BLUE);
        // Gradients reuse the same drawable instead of replacing it, so the border and radius set
        // above survive.
        assertSame(background, view.getBackground());
        assertEquals(GradientDrawable.RADIAL_GRADIENT, background.getGradientType());
        assertArrayEquals(new int[] { Color.RED, Color.BLUE }, background.getColors());
        PyramidUIJNI.viewSetLinearGradient(view, 0, 0, 10, 0, Color.GREEN, Color.BLUE);
        assertEquals(GradientDrawable.LINEAR_GRADIENT, background.getGradientType());
    }

    @Test
    public void textOfLabels() {
        View label = create(2, 1);
        // A non-ASCII character checks the UTF-8 round trip.
        PyramidUIJNI.viewSetText(label, b("Hällo"));
        assertEquals("Hällo", s(PyramidUIJNI.viewGetText(label)));
        PyramidUIJNI.viewSetTextColor(label, Color.BLUE);
        assertEquals(Color.BLUE, PyramidUIJNI.viewGetTextColor(label));
        PyramidUIJNI.viewSetFontSize(label, 14);
        assertEquals(14, PyramidUIJNI.viewGetFontSize(label), 0.01f);

        // Zero lines means unlimited and is read back as Integer.MAX_VALUE.
        PyramidUIJNI.labelSetNumberOfLines(label, 0);
        assertEquals(Integer.MAX_VALUE, PyramidUIJNI.labelGetNumberOfLines(label));
        PyramidUIJNI.labelSetNumberOfLines(label, 2);
        assertEquals(2, PyramidUIJNI.labelGetNumberOfLines(label));
        PyramidUIJNI.labelSetTextAlignment(label, 3);
        // The out-of-range alignment 9 is ignored and 3 stays.
        PyramidUIJNI.labelSetTextAlignment(label, 9);
        assertEquals(3, PyramidUIJNI.labelGetTextAlignment(label));
        PyramidUIJNI.labelSetTextAlignment(label, 2);
        assertEquals(2, PyramidUIJNI.labelGetTextAlignment(label));

        // The default size only affects views created afterwards. It is set back to 20 so later
        // views in this run do not get 30.
        PyramidUIJNI.appSetDefaultFontSize(30);
        assertEquals(30, ((TextView)create(3, 1)).getTextSize(), 0.01f);
        PyramidUIJNI.appSetDefaultFontSize(20);
    }

    @Test
    public void textEditReportsUserTextAndFocus() {
        PRTextEdit edit = (PRTextEdit)add(3, 42, 0, 0, 200, 40);
        // Text set by the core is not reported back; only text changed on the widget itself
        // produces texteditTextChanged.
        PyramidUIJNI.viewSetText(edit, b("set by core"));
        edit.setText("typed");
        assertFalse(log("native").contains("set by core"));
        assertLogged("texteditTextChanged(42, typed)");

        PyramidUIJNI.texteditFocus(edit, 0);
        // Robolectric's activity does not follow the window's focus by itself.
        shadowOf(activity).setCurrentFocus(edit);
        assertSame(edit, PyramidUIJNI.appActiveTextedit());
        // Hiding the keyboard clears focus, which produces the false focus callback.
        PyramidUIJNI.appHideKeyboard();
        assertLogged("texteditFocusChanged(42, true)", "texteditFocusChanged(42, false)");
        shadowOf(activity).setCurrentFocus(root);
        assertNull(PyramidUIJNI.appActiveTextedit());

        // With no hint set, the hint reads back as an empty string, not null.
        assertEquals("", s(PyramidUIJNI.texteditGetHintText(edit)));
        PyramidUIJNI.texteditSetHintText(edit, b("Name"));
        PyramidUIJNI.texteditSetHintColor(edit, Color.GRAY);
        assertEquals("Name", s(PyramidUIJNI.texteditGetHintText(edit)));
        assertEquals(Color.GRAY, PyramidUIJNI.texteditGetHintColor(edit));

        PyramidUIJNI.texteditSetSelection(edit, 1, 2);
        assertArrayEquals(new int[] { 1, 2 }, PyramidUIJNI.texteditGetSelection(edit));
        // An end of -1 means the end of the text: "typed" has 5 characters, giving {0, 5}.
        PyramidUIJNI.texteditSetSelection(edit, 0, -1);
        assertArrayEquals(new int[] { 0, 5 }, PyramidUIJNI.texteditGetSelection(edit));
        PyramidUIJNI.texteditSetSelectAllOnFocus(edit, true);

        // Mode 1 limits characters, so 3 keeps "abc". Mode 2 with limit 4 keeps one euro sign:
        // each takes 3 bytes in UTF-8, and a second would make 6. Mode 0 removes the limit.
        PyramidUIJNI.texteditSetMaxLength(edit, 1, 3);
        edit.setText("abcdef");
        assertEquals("abc", edit.getText().toString());
        PyramidUIJNI.texteditSetMaxLength(edit, 2, 4);
        edit.setText("\u20ac\u20ac");
        assertEquals("\u20ac", edit.getText().toString());
        PyramidUIJNI.texteditSetMaxLength(edit, 0, 0);
        edit.setText("abcdef");
        assertEquals("abcdef", edit.getText().toString());

        PyramidUIJNI.texteditSetType(edit, 3);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        // An unknown type code 9 leaves the previous email input type in place.
        PyramidUIJNI.texteditSetType(edit, 9);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        PyramidUIJNI.texteditSetType(edit, 1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
    }

    @Test
    public void touchesReachTheCoreInTheirMode() {
        TouchViewGroup group = (TouchViewGroup)add(1, 50, 0, 0, 100, 100);
        // By default touches go to viewSingleTouchEvent with action codes 0, 1 and 2 for down,
        // move and up.
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
        assertLogged("viewSingleTouchEvent(50, 0, 10, 20)", "viewSingleTouchEvent(50, 1, 15, 25)",
            "viewSingleTouchEvent(50, 2, 15, 25)");

        // After mode 2 the same events arrive as viewMultiTouchEvent. The repeated move to (3,4)
        // is reported only once, and cancel is reported as action 3 with zero coordinates.
        PyramidUIJNI.viewSetTouchEventMode(group, 2);
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 4));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 4));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 3, 4));
        assertLogged("viewMultiTouchEvent(50, 0, 0, 1, 2, 0)", "viewMultiTouchEvent(50, 1, 0, 3, 4, 0)",
            "viewMultiTouchEvent(50, 3, 0, 0, 0, 0)");
        // Removes the first multi-touch move line; any remaining one would mean the unchanged
        // second move was reported too.
        assertFalse(log("native").replaceFirst("viewMultiTouchEvent\\(50, 1,", "").contains("viewMultiTouchEvent(50, 1,"));

        PyramidUIJNI.viewSetTouchEventMode(group, 0);
        ShadowLog.clear();
        // With mode 0 the group does not consume the touch and sends no callback.
        assertFalse(group.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2)));
        assertFalse(log("native").contains("TouchEvent"));
    }

    @Test
    public void scrollViewsReportContentAndScrolling() {
        // Code 5 is the vertical scroll view and code 13 the horizontal one.
        for (int scrollClass : new int[] { 5, 13 }) {
            View scroll = add(scrollClass, 60 + scrollClass, 0, 0, 100, 100);
            PyramidUIJNI.scrollviewSetContentSize(scroll, 300, 400);
            // The content size is applied in a posted step, so the looper runs before reading it
            // back.
            idle(0);
            assertArrayEquals(new float[] { 300, 400 }, PyramidUIJNI.scrollviewGetContentSize(scroll), 0);

            // A move event is enough to start dragging, which produces scrollViewBeginDragging.
            scroll.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50));
            PyramidUIJNI.scrollviewSetContentOffset(scroll, 20, 30, false);
            float[] offset = PyramidUIJNI.scrollviewGetContentOffset(scroll);
            // Only the scrolling axis is checked: the vertical view keeps y = 30 and the
            // horizontal one keeps x = 20.
            assertEquals(scrollClass == 5 ? 30 : 20, scrollClass == 5 ? offset[1] : offset[0], 0);
            assertLogged("scrollViewBeginDragging(" + (60 + scrollClass) + ")", "scrollViewDidScroll(" + (60 + scrollClass) + ")");

            PyramidUIJNI.scrollviewEnableOverscroll(scroll, 0);
            assertEquals(View.OVER_SCROLL_NEVER, scroll.getOverScrollMode());
        }
    }

    @Test
    public void controlsReportUserChanges() {
        View button = add(4, 70, 0, 0, 100, 40);
        // Down then up reports buttonDown and buttonUp; the second press ends in cancel and
        // reports buttonCancel.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 5));
        assertLogged("buttonDown(70)", "buttonUp(70)", "buttonCancel(70)");

        View toggle = create(8, 71);
        // Setting the switch from the core sends no callback; only the user's click does, here
        // toggling true to false.
        PyramidUIJNI.switchSetChecked(toggle, true);
        assertTrue(PyramidUIJNI.switchIsChecked(toggle));
        assertFalse(log("native").contains("switchCheckedChanged"));
        toggle.performClick();
        assertLogged("switchCheckedChanged(71, false)");
        PyramidUIJNI.switchSetColors(toggle, Color.GREEN, Color.GRAY, Color.WHITE);

        PRSlider slider = (PRSlider)create(10, 72);
        PyramidUIJNI.sliderSetValues(slider, 10, 0, 50, 25);
        // Progress 5 stands for value 25 and progress 8 is reported back as 40, so each progress
        // step is worth 5 with these arguments.
        assertEquals(5, slider.getProgress());
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 8, true);
        assertLogged("sliderValueChanged(72, 40)");

        View bar = create(12, 1);
        PyramidUIJNI.progressBarSetValue(bar, 0.25f);
        assertEquals(0.25f, PyramidUIJNI.progressBarGetValue(bar), 0);

        View picker = create(11, 73);
        PyramidUIJNI.timepickerSetMode(picker, 1);
        PyramidUIJNI.timepickerSetMinMax(picker, 0, 7200);
        PyramidUIJNI.timepickerSetSeconds(picker, 3725);
        // 3725 s is 1 h 2 min 5 s; in mode 1 the seconds are dropped, giving 3720.
        assertEquals(3720, PyramidUIJNI.timepickerGetSeconds(picker));
        // The user scrolls the hours to 0 twice, each time after the core set the time again.
        NumberPicker hours = (NumberPicker)((ViewGroup)picker).getChildAt(1);
        for (int i = 0; i < 2; i++) {
            // Resetting the time before each scroll makes the second change to hour 0 a real
            // change again. Each scroll leaves 2 min, which is reported as 120.
            PyramidUIJNI.timepickerSetSeconds(picker, 3725);
            hours.setValue(0);
            ((TimePickerView)picker).onScrollStateChange(hours, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
        }
        // split with -1 keeps trailing empty parts, so the number of pieces minus one counts the
        // matches.
        assertEquals(2, log("native").split("timepickerValueChanged\\(73, 120\\)", -1).length - 1);

        View cell = add(17, 74, 0, 0, 200, 40);
        // Dragging 50 px across a 200 px cell is reported as a transform of 0.25; lifting the
        // finger ends the transform.
        cell.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 10));
        cell.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 10));
        cell.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 10));
        assertLogged("tableViewCellHandleTransform(74, 0.25)", "tableViewCellEndTransform(74)");
    }

    @Test
    public void imagesLoadFromTheDrawables() {
        Drawable icon = PyramidUIJNI.imageLoad(activity, b("ic_launcher"));
        // The launcher icon reports 48x48, and a shape drawable reports its set size, so imageSize
        // takes intrinsic sizes.
        assertArrayEquals(new float[] { 48, 48 }, PyramidUIJNI.imageSize(icon), 0);
        assertNull(PyramidUIJNI.imageLoad(activity, b("no_such_image")));
        GradientDrawable shape = new GradientDrawable();
        shape.setSize(24, 12);
        assertArrayEquals(new float[] { 24, 12 }, PyramidUIJNI.imageSize(shape), 0);

        View image = create(6, 1);
        PyramidUIJNI.imageviewSetImage(image, icon);
        assertSame(icon, PyramidUIJNI.imageviewGetImage(image));
        PyramidUIJNI.imageviewSetTintColor(image, Color.RED);
        // Tinting works through a colour filter on the ImageView.
        assertTrue(((ImageView)image).getColorFilter() != null);
    }

    @Test
    public void customPaintViewDrawsWhatTheCorePaints() {
        View paintView = add(14, 80, 0, 0, 50, 50);
        // Drawing the view calls onPaint with a PaintContext for the core to paint into.
        paintView.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        assertLogged("onPaint(80, com.eltator.pyramidui.PRCustomPaintView$PaintContext)");

        // A standalone PaintContext with its own canvas lets the test inspect each drawPath call.
        PRCustomPaintView.PaintContext paint = new PRCustomPaintView.PaintContext();
        paint.canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        PyramidUIJNI.paintContextSetLineWidth(paint, 2);
        PyramidUIJNI.paintContextSetFillColor(paint, Color.BLUE);
        PyramidUIJNI.paintContextSetStrokeColor(paint, Color.RED);
        PyramidUIJNI.paintContextMoveTo(paint, 5, 5);
        PyramidUIJNI.paintContextAddLineTo(paint, 45, 5);
        PyramidUIJNI.paintContextAddLineTo(paint, 45, 45);
        // Mode 3 draws the path twice, filled then stroked, and afterwards clears the path and
        // resets the fill colour to 0.
        PyramidUIJNI.paintContextDrawAndClearPath(paint, 3);
        assertNull(paint.path);
        assertEquals(0, paint.fillColor);
        PyramidUIJNI.paintContextSetStrokeColor(paint, Color.GREEN);
        PyramidUIJNI.paintContextAddArc(paint, 10, 40, 5, 0, 360);
        // Mode 1 only strokes, so the three recorded paints are blue fill, red stroke and green
        // stroke.
        PyramidUIJNI.paintContextDrawAndClearPath(paint, 1);

        // Fill before stroke; each path is drawn in the colours set for it.
        ShadowLegacyCanvas canvas = Shadow.extract(paint.canvas);
        assertEquals(3, canvas.getPathPaintHistoryCount());
        assertEquals(Paint.Style.FILL, canvas.getDrawnPathPaint(0).getStyle());
        assertEquals(Color.BLUE, canvas.getDrawnPathPaint(0).getColor());
        assertEquals(Color.RED, canvas.getDrawnPathPaint(1).getColor());
        assertEquals(Color.GREEN, canvas.getDrawnPathPaint(2).getColor());
        // The line width set before the first path still applies to the third draw.
        assertEquals(2, canvas.getDrawnPathPaint(2).getStrokeWidth(), 0);
    }

    @Test
    public void glViewRendersThroughTheCore() throws Exception {
        PRGlView glView = (PRGlView)create(7, 90);
        assertTrue(PyramidUIJNI.glviewSetup(glView, 0));
        // Interval 0 renders only on request; interval 1 renders continuously.
        PyramidUIJNI.glviewSetFrameInterval(glView, 0);
        assertEquals(PRGlView.RENDERMODE_WHEN_DIRTY, glView.getRenderMode());
        PyramidUIJNI.glviewSetFrameInterval(glView, 1);
        assertEquals(PRGlView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
        PyramidUIJNI.glviewRenderFrame(glView);

        // The surface callbacks are called directly with null GL objects. They map to glviewCall
        // codes 0, 1 and 2, and the new size goes along with code 1.
        glView.onSurfaceCreated(null, null);
        glView.onSurfaceChanged(null, 200, 100);
        glView.onDrawFrame(null);
        assertLogged("glviewCall(90, 0, 0, 0)", "glviewCall(90, 1, 200, 100)", "glviewCall(90, 2, 0, 0)");

        // Posted work runs on the render thread, not the main looper, so the test polls real time
        // for up to 100 × 20 ms.
        PyramidUIJNI.glviewPostToRenderThread(glView, 91);
        for (int i = 0; i < 100 && !log("native").contains("glviewCustomCall(91)"); i++) {
            Thread.sleep(20);
        }
        assertLogged("glviewCustomCall(91)");
    }

    @Test
    public void webViewLoadsFromTheAssets() {
        View web = create(15, 1);
        PyramidUIJNI.webViewLoadAssetsUrl(web, b("help/index.html"));
        assertEquals("file:///android_asset/help/index.html", shadowOf((WebView)web).getLastLoadedUrl());
    }

    @Test
    public void animationsEndInTheirTargetValues() {
        View view = add(0, 95, 10, 10, 20, 20);
        int id = PyramidUIJNI.animCreate(0.25f);
        // The asserts show mask 1|2|8 moves the frame, alpha and background colour. idle(1000)
        // outlasts the animation so all three reach their targets.
        PyramidUIJNI.animView(id, view, 1 | 2 | 8, 30, 40, 20, 20, 0.5f, 0, Color.RED);
        PyramidUIJNI.animStart(id, 96);
        assertTrue(PyramidUIJNI.isAnimRunning(id));
        idle(1000);
        assertFalse(PyramidUIJNI.isAnimRunning(id));
        // A finished animation reports true along with its id and the user object from animStart.
        assertLogged("animStopped(true, " + id + ", 96)");
        assertArrayEquals(new float[] { 30, 40, 20, 20 }, PyramidUIJNI.viewGetFrame(view), 0.01f);
        assertEquals(0.5f, view.getAlpha(), 0.01f);
        assertEquals(Color.RED, PyramidUIJNI.viewGetBackgroundColor(view));

        int aborted = PyramidUIJNI.animCreate(10);
        // Mask 4 animates rotation toward 90. Aborting right after start reports false and leaves
        // the rotation short of its target.
        PyramidUIJNI.animView(aborted, view, 4, 0, 0, 0, 0, 0, 90, 0);
        PyramidUIJNI.animStart(aborted, 97);
        PyramidUIJNI.animAbort(aborted);
        assertFalse(PyramidUIJNI.isAnimRunning(aborted));
        assertLogged("animStopped(false, " + aborted + ", 97)");
        assertTrue(view.getRotation() < 90);
    }

    @Test
    public void timersFireOnceOrRepeatUntilDeleted() {
        // The one-shot timer fires once. The repeating 100 ms timer fires at 100, 200 and 300 ms
        // within the 350 ms idle, then stops after timerDelete.
        PyramidUIJNI.timerCreate(100, false, 101);
        Timer repeating = PyramidUIJNI.timerCreate(100, true, 102);
        idle(350);
        PyramidUIJNI.timerDelete(repeating);
        idle(300);
        assertEquals(1, log("native").split("timerFunc\\(101\\)", -1).length - 1);
        assertEquals(3, log("native").split("timerFunc\\(102\\)", -1).length - 1);
    }

    @Test
    public void dialogsAndSystemCalls() {
        int id = PyramidUIJNI.appShowMessagebox(b("Title"), b("Text"), b("OK"), b("Cancel"), b("More"), 110);
        // The neutral, third button is reported as result 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertLogged("showMessageBoxResult(110, 2)");
        // The box already closed when answered, so cancelling it returns false.
        assertFalse(PyramidUIJNI.appCancelMessagebox(id));

        PyramidUIJNI.appShowGetTextDialog(b("Title"), b("Text"), b("OK"), b("Cancel"), b("More"), b(""), 111);
        AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)shadowOf(textDialog).getView()).setText("typed");
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button reports 0 together with the typed text.
        assertLogged("showGetTextDialogResult(111, 0, typed)");

        int cancelled = PyramidUIJNI.appShowMessagebox(b("T"), b("T"), b("OK"), b("C"), b("M"), 112);
        // Cancelling a box that is still open returns true and dismisses it.
        assertTrue(PyramidUIJNI.appCancelMessagebox(cancelled));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        PyramidUIJNI.appShowMessagebox(b("T"), b("T"), b("OK"), b("C"), b("M"), 113);
        PyramidUIJNI.appCancelAllMessageboxes();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Passive popups are shown as toasts.
        PyramidUIJNI.appShowPassivePopup(b("Saved"), false, activity);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        PyramidUIJNI.appOpenUrl(b("https://example.com/help"));
        // Opening a URL starts an activity whose intent carries the URL as its data.
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void asyncCallsRunOnTheMainThreadOrInTheBackground() throws Exception {
        // With true the call is posted to the main looper and does not run until idle(0).
        PyramidUIJNI.appDoAsync(true, 120);
        assertFalse(log("native").contains("appAsyncOp(120)"));
        idle(0);
        assertLogged("appAsyncOp(120)");

        // With false it runs on a background thread, so the test polls real time for it.
        PyramidUIJNI.appDoAsync(false, 121);
        for (int i = 0; i < 100 && !log("native").contains("appAsyncOp(121)"); i++) {
            Thread.sleep(20);
        }
        assertLogged("appAsyncOp(121)");
    }

    @Test
    public void keyboardPollingReportsHeightChanges() throws Exception {
        // The input method service answers a keyboard height of 300 px.
        Class<?> service = Class.forName("com.android.internal.view.IInputMethodManager");
        // A proxy stands in for the input method service: it answers a height of 300, false for
        // boolean methods and null for everything else.
        Object keyboardUp = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
            (proxy, method, args) -> method.getName().equals("getInputMethodWindowVisibleHeight") ? Integer.valueOf(300)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // Puts the proxy into the framework's service cache through reflection so the app's
        // keyboard polling reaches it.
        Field cache = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker").getDeclaredField("sServiceCache");
        cache.setAccessible(true);
        Object previous = cache.get(null);
        cache.set(null, keyboardUp);
        try {
            // 600 ms gives the polling time to see the new height and report it.
            idle(600);
        } finally {
            // Restored in finally so the real service comes back even if idling throws.
            cache.set(null, previous);
        }
        assertLogged("keyboardChanged(true, 300)");
    }
}
