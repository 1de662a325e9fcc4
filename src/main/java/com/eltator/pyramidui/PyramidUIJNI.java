/*
 * Bridges a native UI layer to Android: the native side calls these static methods to create, lay
 * out and style views, show dialogs and toasts, run timers, draw paths and animate, and the native
 * methods declared here carry events and results back. Coordinates and sizes cross the boundary in
 * density-independent units and are scaled with density and dpPerPixel, while text crosses as
 * UTF-8 byte arrays. Loading the class runs nativeInit, and init must then run before any unit
 * conversion or appDoAsync, since it sets the density and the Handler. Created views and timers
 * stay in liveViews until destroyed, each view carries its native object in a tag, and dialogs and
 * animations are looked up by integer ids in static maps.
 */
package com.eltator.pyramidui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.abb.watchdog.R;

import de.evmevan.presencedetector.AppUtils;
import de.evmevan.presencedetector.MainActivity;
import de.evmevan.presencedetector.PresenceDetectorJNI;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

class PyramidUIJNI {
	/**
	 * Pixels per density-independent unit, set by init from the display metrics and 1 until then.
	 * Multiplying a dp value by it gives pixels, so at density 2.0 a 10 dp frame edge becomes 20
	 * px.
	 */
	static float density = 1.0f;
	/**
	 * Reciprocal of density, kept so every pixel-to-dp conversion is a multiplication: at density
	 * 2.0 it is 0.5, turning 20 px back into 10 dp.
	 */
	static float dpPerPixel = 1.0f;
	/**
	 * Next id handed out by animCreate; it only grows, so ids are not reused while the process
	 * lives.
	 */
	static private int nextAnimationId = 1;

	/**
	 * Set by init to the application context, which outlives any single activity.
	 */
	private static Context applicationContext;
	/**
	 * Created in init with new Handler(), which binds it to the looper of the calling thread, so
	 * appDoAsync's main-thread posts run on whichever thread called init; it is null until init
	 * has run.
	 */
	private static Handler mainHandler;

	/**
	 * Strong references to every view from viewCreate and every timer from timerCreate, keeping
	 * them reachable while the native side holds them; viewDestroy and timerDelete remove them
	 * again.
	 */
	private static final Set<Object> liveViews = new HashSet<Object>();

	/**
	 * Next dialog id; shared by message boxes and text dialogs, and increased only after a dialog
	 * has been shown and stored.
	 */
	private static int nextDialogId = 1;
	/**
	 * Open dialogs by id, so appCancelMessagebox can find them; each entry is removed by its
	 * dialog's dismiss listener.
	 */
	private static final HashMap<Integer, AlertDialog> dialogs = new HashMap<Integer, AlertDialog>();
	/**
	 * Animations from animCreate by id, assigned in the static block; entries leave the map when
	 * the animation set ends, which is what isAnimRunning checks.
	 */
	private static final HashMap<Integer, Animation> animations;
	/**
	 * Font size in pixels handed to new labels and text edits by viewCreate; appSetDefaultFontSize
	 * stores it already multiplied by density, while the initial 20 is used as it stands.
	 */
	private static float defaultFontSize = 20.0f;

	/**
	 * View kinds known to the native side. viewCreate selects one with values()[className], so the
	 * position in this list is what counts, and each code equals that position; reordering would
	 * make the native codes create the wrong views.
	 */
	private enum ViewClass {
		View(0),
		ViewGroup(1),
		Label(2),
		Textedit(3),
		Button(4),
		VerticalScrollView(5),
		Imageview(6),
		GlView(7),
		Switch(8),
		Throbber(9),
		Slider(10),
		TimePicker(11),
		ProgressBar(12),
		HorizontalScrollView(13),
		CustomPaintView(14),
		WebView(15),
		TableView(16),
		TableCellView(17);

		private final int code;

		ViewClass(int code) { this.code = code; }
	}

	/**
	 * Length-limit modes for texteditSetMaxLength, which also selects them by position in
	 * values(); Off clears the limit, Chars counts UTF-16 characters and Bytes counts UTF-8 bytes.
	 */
	private enum MaxLengthMode {
		Off(0),
		Chars(1),
		Bytes(2);

		private final int code;

		MaxLengthMode(int code) {this.code = code; }
	}

	/**
	 * Keys for appGetSystemInfo, selected by position in values(); the codes match those
	 * positions, so the order must match the numbering used by the native caller.
	 */
	enum SystemInfoKey {
		PhysicalScreenWidthPortrait(0),
		PhysicalScreenHeightPortrait(1),
		ScaleFactor(2),
		PixelPerCmX(3),
		PixelPerCmY(4),
		AppPackageNameString(5),
		AppVersionString(6),
		AndroidAppVersionCode(7),
		AndroidMinSdkVersion(8),
		AndroidTargetSdkVersion(9),
		PhysicalScreenWidth(10),
		PhysicalScreenHeight(11);

		private final int code;

		SystemInfoKey(int code) {this.code = code; }
	}

	static {
		// Runs when the class is first loaded, so the native side is initialised before any other
		// static method of this class executes; the animations map is created right after.
		nativeInit();
		animations = new HashMap<Integer, Animation>();
	}

	/**
	 * Returns a GradientDrawable background so border, corner radius, gradient and color setters
	 * all edit the same drawable and keep one another's settings. A plain ColorDrawable background
	 * keeps its color in the replacement, while any other kind of background is replaced by a
	 * transparent one.
	 */
	private static GradientDrawable getGradientBackground(View view) {
		if (view.getBackground() instanceof GradientDrawable) {
			return (GradientDrawable) view.getBackground();
		}

		// Create a new GradientDrawable using the existing background
		GradientDrawable drawable = new GradientDrawable();

		// Transparent start for views that had no background or a non-color one, so only the later
		// setters decide what is drawn.
		drawable.setColor(Color.TRANSPARENT);
		if (view.getBackground() instanceof ColorDrawable) {
			drawable.setColor(((ColorDrawable) view.getBackground()).getColor());
		}

		// Installing the new drawable means the next call finds it through the instanceof check
		// above instead of creating another.
		view.setBackground(drawable);
		return drawable;
	}

	/**
	 * Checked cast that logs and returns null instead of throwing ClassCastException; the
	 * timepicker methods test for null and return early. The cast to T is unchecked, so T comes
	 * from the caller's assignment.
	 */
	private static <T> T castView(View view, Class<?> cls) {
		if (!cls.isInstance(view)) {
			DebugLog.error("view of class " + view.getClass().getName() + " not castable to class" + cls.getName());
			return null;
		}
		return (T)view;
	}

	private static String bytesToString(byte[] value) {
		// Null and empty arrays both become the empty string; anything else is decoded as UTF-8,
		// the encoding stringToByteArray produces in the other direction.
		return value == null || value.length == 0? "" : new String(value, Charset.forName("UTF8"));
	}

	public static native long createContext();

	public static native View createMainView(Context context, long ctx);

	public static native void destroyContext(long ctx);

	public static android.content.Context getApplicationContext() {
		return applicationContext;
	}

	public static android.app.Activity getMainActivity() {
		return MainActivity.instance;
	}

	/**
	 * Reads maxLines through TextViewCompat; non-TextViews report 0. Because labelSetNumberOfLines
	 * turns 0 into Integer.MAX_VALUE, a label set to 0 reads back as Integer.MAX_VALUE.
	 */
	public static int labelGetNumberOfLines(View label) {
		DebugLog.verbose("labelGetNumberOfLines start");

		int lines = 0;
		if (label instanceof TextView) {
			lines = TextViewCompat.getMaxLines((TextView)label);
		}

		DebugLog.verbose("labelGetNumberOfLines end");
		return lines;
	}

	/**
	 * Maps the Android text alignment to the native codes used by labelSetTextAlignment: 1 start,
	 * 2 center, 3 end. Non-TextViews and alignments with no match keep the start value 1.
	 */
	public static int labelGetTextAlignment(View label) {
		DebugLog.verbose("labelGetTextAlignment start");

		// Default is left alignment
		int alignment = 1;

		if (label instanceof TextView) {
			// Inherit and gravity cannot be expressed in the native codes, so they are only logged
			// and reported as start; both start variants also give 1.
			switch (label.getTextAlignment()) {
				case View.TEXT_ALIGNMENT_INHERIT:
				case View.TEXT_ALIGNMENT_GRAVITY:
					DebugLog.info(
						"labelGetTextAlignment: View has alignment " + label.getTextAlignment() +
						", which has no match in pyramidui!");
					break;
				case View.TEXT_ALIGNMENT_TEXT_START:
				case View.TEXT_ALIGNMENT_VIEW_START:
					break;
				case View.TEXT_ALIGNMENT_TEXT_END:
				case View.TEXT_ALIGNMENT_VIEW_END:
					alignment = 3;
					break;
				case View.TEXT_ALIGNMENT_CENTER:
					alignment = 2;
					break;
				default:
					DebugLog.warning("labelGetTextAlignment: View has unexpected alignment " + label.getTextAlignment());
			}
		}

		DebugLog.verbose("labelGetTextAlignment end");
		return alignment;
	}

	public static void labelSetNumberOfLines(View label, int numberOfLines) {
		DebugLog.verbose("labelSetNumberOfLines start");

		if (label instanceof TextView) {
			// 0 means no line limit on the native side, so it becomes Integer.MAX_VALUE instead of
			// setMaxLines(0), which would hide all lines.
			if (numberOfLines == 0) {
				numberOfLines = Integer.MAX_VALUE;
			}
			((TextView)label).setMaxLines(numberOfLines);
		}

		DebugLog.verbose("labelSetNumberOfLines end");
	}

	public static void labelSetTextAlignment(View label, int textAlignment) {
		DebugLog.verbose("labelSetTextAlignment start");

		int androidTextAlignment;
		// Invalid codes return before touching the view, so the label keeps its previous
		// alignment; view-relative start and end are used so right-to-left layouts mirror the
		// alignment.
		switch (textAlignment) {
			case 1:
				androidTextAlignment = View.TEXT_ALIGNMENT_VIEW_START;
				break;
			case 2:
				androidTextAlignment = View.TEXT_ALIGNMENT_CENTER;
				break;
			case 3:
				androidTextAlignment = View.TEXT_ALIGNMENT_VIEW_END;
				break;
			default:
				DebugLog.error("labelSetTextAlignment: Invalid textAlignment value " + textAlignment);
				return;
		}

		if (label instanceof TextView) {
			((TextView)label).setTextAlignment(androidTextAlignment);
		}

		DebugLog.verbose("labelSetTextAlignment end");
	}

	/**
	 * Moves focus to the text edit, then asks the input method manager, when one is available, to
	 * toggle the soft keyboard with SHOW_FORCED so it is shown even if the user did not tap the
	 * field.
	 */
	public static void texteditFocus(View textedit, int select) {
		DebugLog.verbose("texteditFocus");

		InputMethodManager keyboard = (InputMethodManager)textedit.getContext().getSystemService(
			Context.INPUT_METHOD_SERVICE);
		textedit.requestFocus();
		if (keyboard != null) {
			keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	public static int texteditGetHintColor(View view) {
		DebugLog.verbose("texteditGetHintColor start");
		// The default color of the hint ColorStateList, meaning the color used when no special
		// state applies; non-TextViews give 0.
		int color = view instanceof TextView?
			((TextView)view).getHintTextColors().getDefaultColor() : 0;
		DebugLog.verbose("texteditGetHintColor end");
		return color;
	}

	/**
	 * Returns the hint as UTF-8 bytes; a missing hint and a non-TextView both give an empty array.
	 */
	public static byte[] texteditGetHintText(View textEdit) {
		String text = "";
		if (textEdit instanceof TextView) {
			CharSequence hint = ((TextView)textEdit).getHint();
			text = (hint != null)? hint.toString() : "";
		} else {
			DebugLog.warning("texteditGetHintText(): unexpected type for view: " + textEdit);
		}
		return stringToByteArray(text);
	}

	// Returns text selection:
	// int[0] = index of start
	// int[1] = length, or -1 if there is no selection end
	public static int[] texteditGetSelection(View textedit) {
		// The cast throws ClassCastException for any view that is not a PRTextEdit. Example:
		// selection start 2 and end 5 give {2, 3}; an end of -1 gives {start, -1}, the same length
		// value texteditSetSelection treats as select-all when the position is 0.
		PRTextEdit prTextEdit = (PRTextEdit)textedit;
		int start = prTextEdit.getSelectionStart();
		int end = prTextEdit.getSelectionEnd();
		return new int[] { start, end != -1? end - start : -1 };
	}

	public static void texteditSetHintColor(View view, int color) {
		DebugLog.verbose("texteditSetHintColor start");
		if (view instanceof TextView) {
			((TextView)view).setHintTextColor(color);
		}
		DebugLog.verbose("texteditSetHintColor end");
	}

	public static void texteditSetHintText(View textedit, byte[] text) {
		DebugLog.verbose("texteditSetHintText start");
		if (textedit instanceof TextView) {
			TextView textView = (TextView)textedit;
			textView.setHint(bytesToString(text));
		}
		DebugLog.verbose("texteditSetHintText end");
	}

	/**
	 * Replaces all input filters of the text edit with one length filter or none. A mode outside
	 * the three MaxLengthMode positions is logged and treated as Off, which removes the limit. The
	 * cast throws for views that are not PRTextEdit.
	 */
	public static void texteditSetMaxLength(View view, int mode, int maxLength) {
		if (mode < 0 || mode >= MaxLengthMode.values().length) {
			DebugLog.error(
				"texteditSetMaxLength(): Invalid/Unknown mode " + mode);
			mode = 0;
		}

		MaxLengthMode lengthMode = MaxLengthMode.values()[mode];

		InputFilter[] filters = null;
		PRTextEdit textEdit = (PRTextEdit)view;
		switch (lengthMode) {
			case Off:
				// An empty filter array clears any limit set earlier, because setFilters replaces
				// the whole filter list.
				filters = new InputFilter[0];
				break;
			case Chars:
				filters = new InputFilter[] { new InputFilter.LengthFilter(maxLength) };
				break;
			case Bytes:
				// ByteLengthFilter measures the UTF-8 size of the resulting text, so "é" counts as
				// 2 toward maxLength while LengthFilter counts it as 1.
				filters = new InputFilter[] { new ByteLengthFilter(maxLength) };
				break;
		}

		if (filters != null) {
			textEdit.setFilters(filters);
		}
	}

	public static void texteditSetProperty(View textedit, int property, int value) {
		DebugLog.verbose("texteditSetPropery");
		DebugLog.debug("texteditSetPropery: TODO");
	}

	public static void texteditSetSelectAllOnFocus(View textedit, boolean selectAllOnFocus) {
		((PRTextEdit)textedit).setSelectAllOnFocus(selectAllOnFocus);
	}

	/**
	 * Position and length are in characters. (0, -1) selects everything; any other pair selects
	 * from selectionPos to selectionPos + selectionLength, so (2, 3) selects characters 2 to 5.
	 */
	public static void texteditSetSelection(View textedit, int selectionPos, int selectionLength) {
		PRTextEdit prTextEdit = (PRTextEdit)textedit;

		if (selectionPos == 0 && selectionLength == -1) {
			// select all
			prTextEdit.selectAll();
			return;
		}

		prTextEdit.setSelection(selectionPos, selectionPos + selectionLength);
	}

	public static void texteditSetType(View textedit, int type) {
		DebugLog.verbose("texteditSetType");
		((PRTextEdit)textedit).setType(type);
	}

	public static native void texteditTextChanged(View textedit, byte[] text);

	public static native void keyboardChanged(boolean shown, float height);

	public static native void texteditFocusChanged(long textPointer, boolean hasFocused);

	/**
	 * Only logs; the requested orientation does not reach the activity here.
	 */
	public static void appSetSupportedOrientation(int orientation) {
		DebugLog.verbose("appSetSupportedOrientations");
	}

	/**
	 * Converts a dp point from the coordinate space of one view to another's: dp to pixels, shift
	 * by the difference of the two views' window positions, then back to dp. A null view stands
	 * for the window origin. Example at density 2: x = 10 becomes 20 px; with from at window x 100
	 * and to at 40 the result is 20 + 60 = 80 px, returned as 40 dp.
	 */
	public static float[] appConvertPoint(View from, View to, float x, float y) {

		// The int cast drops fractional pixels, so at density 1.5 an x of 0.5 dp becomes 0 px
		// before the shift.
		int pixelX = (int)(x * density);
		int pixelY = (int)(y * density);
		float targetX, targetY;

		int[] location1 = new int[2];
		int[] location2 = new int[2];

		targetX = pixelX;
		targetY = pixelY;

		if (from != null) {
			from.getLocationInWindow(location1);
		} else {
			location1[0] = 0;
			location1[1] = 0;
		}

		if (to != null) {
			to.getLocationInWindow(location2);
		} else {
			location2[0] = 0;
			location2[1] = 0;
		}

		targetX += location1[0] - location2[0];
		targetY += location1[1] - location2[1];

		float[] result = new float[2];
		result[0] = targetX * dpPerPixel;
		result[1] = targetY * dpPerPixel;
		return result;
	}

	/**
	 * Runs appAsyncOp(ctx) either on the thread of mainHandler or on a new thread. The zero-delay
	 * post means the call always happens on a later pass of the message loop, never inside the
	 * current call, even when already on that thread; the other branch starts one new thread per
	 * call.
	 */
	public static void appDoAsync(boolean mainThread, final long ctx) {
		DebugLog.verbose("appDoAsync");

		if (mainThread) {
			mainHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						appAsyncOp(ctx);
					}
				},
				0);
		} else {
			new Thread(
				new Runnable () {
					@Override
					public void run() {
						appAsyncOp(ctx);
					}
				}).start();
		}
	}

	public static native void appAsyncOp(long ctx);

	/**
	 * Results are not returned but written into the native value at the pointer via
	 * valueSetToInt32, valueSetToFloat or valueSetToString. A key outside SystemInfoKey's
	 * positions throws ArrayIndexOutOfBoundsException; AndroidMinSdkVersion has no case and falls
	 * through the default, so nothing is written for it.
	 */
	public static void appGetSystemInfo(int key, long value) {
		SystemInfoKey systemInfoKey = SystemInfoKey.values()[key];
		switch (systemInfoKey) {
			case AndroidTargetSdkVersion:
                valueSetToInt32(value, getApplicationContext().getApplicationInfo().targetSdkVersion);
                break;

			case PhysicalScreenWidthPortrait:
			case PhysicalScreenHeightPortrait: {
				Display disp = MainActivity.instance.getWindowManager().getDefaultDisplay();
				Point p = new Point();
				// Before API 17 there is no getRealSize, so the raw size is read through
				// reflection on getRawWidth and getRawHeight; if that fails, getSize is used and
				// gives the application's display area instead.
				if (android.os.Build.VERSION.SDK_INT < 17) {
					try {
						Method mGetRawW = Display.class.getMethod("getRawWidth");
						Method mGetRawH = Display.class.getMethod("getRawHeight");
						p.x = (Integer)mGetRawW.invoke(disp);
						p.y = (Integer)mGetRawH.invoke(disp);
					} catch (Throwable t) {
						DebugLog.error("Failed to get real size of display, exception: " + t);
						disp.getSize(p);
					}
				} else {
					disp.getRealSize(p);
				}
				// Swaps so width is the shorter side whatever the current rotation, e.g. 1920x1080
				// becomes 1080x1920.
				if (p.x > p.y) {
					// Make it Portrait
					int temp = p.x;
					p.x = p.y;
					p.y = temp;
				}
				float val = 0.0f;
				if (systemInfoKey == SystemInfoKey.PhysicalScreenWidthPortrait) {
					val = p.x;
				} else {
					val = p.y;
				}
				valueSetToFloat(value, val);
				break;
			}

		    case ScaleFactor:
			    // The same display density that init stores in density, read again from the
			    // activity's resources.
			    float scaleFactor = MainActivity.instance.getResources().getDisplayMetrics().density;
			    valueSetToFloat(value, scaleFactor);
			    break;
			case PhysicalScreenWidth:
				// Unlike the portrait keys, these follow the current orientation and come from the
				// display metrics rather than the real display size.
				float screenW = MainActivity.instance.getResources().getDisplayMetrics().widthPixels;
				valueSetToFloat(value, screenW);
				break;

			case PhysicalScreenHeight:
				float screenH = MainActivity.instance.getResources().getDisplayMetrics().heightPixels;
				valueSetToFloat(value, screenH);
				break;

			case PixelPerCmX:
				// Dots per inch divided by 2.54 gives pixels per centimetre; 254 dpi yields 100.
				float vlX = MainActivity.instance.getResources().getDisplayMetrics().xdpi / 2.54f;
				valueSetToFloat(value, vlX);
				break;

			case PixelPerCmY:
				float vlY = MainActivity.instance.getResources().getDisplayMetrics().ydpi / 2.54f;
				valueSetToFloat(value, vlY);
				break;

			case AppPackageNameString:
				valueSetToString(value, stringToByteArray(getApplicationContext().getPackageName()));
				break;
			// On NameNotFoundException the error is logged and no value is written.
			case AppVersionString: {
				try {
					PackageInfo pkgInfo = getApplicationContext()
							.getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					valueSetToString(value, stringToByteArray(pkgInfo.versionName));
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.error("Failed to find package, exception: " + e);
				}
				break;
			}
			case AndroidAppVersionCode: {
				try {
					PackageInfo pkgInfo = getApplicationContext()
							.getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					valueSetToInt32(value, pkgInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.error("Failed to find package, exception: " + e);
				}
				break;
			}

			default: {
			}
		}
	}

	public static native void valueSetToString(long valuePtr, byte[] value);

	public static native void valueSetToFloat(long valuePtr, float value);

	public static native void valueSetToInt32(long valuePtr, int value);

	public static byte[] utilsMyDeviceName() {
		// Manufacturer and model joined by a slash, as UTF-8 bytes.
		return stringToByteArray(Build.MANUFACTURER + "/" + Build.MODEL);
	}

	public static byte[] utilsNewUUID() {
		// A random UUID in its standard string form, as UTF-8 bytes.
		return stringToByteArray(UUID.randomUUID().toString());
	}

	/**
	 * Deletes by storing a null value under the key through storeSettingsValue; returns true
	 * whatever the store did, as do the save method below.
	 */
	public static boolean utilsDeletePassword(byte[] key) {
		PresenceDetectorJNI.storeSettingsValue(key, null);
		return true;
	}

	public static boolean utilsSavePassword(byte[] key, byte[] password) {
		PresenceDetectorJNI.storePassword(key, password);
		return true;
	}

	public static byte[] utilsLoadPassword(byte[] key) {
		return PresenceDetectorJNI.readPassword(key);
	}

	/**
	 * Shows a dialog with up to three buttons and returns its id. The positive, negative and
	 * neutral buttons report 0, 1 and 2 through showMessageBoxResult with the native ctx. Closing
	 * the dialog any other way, such as the back key, only runs the dismiss listener, so no result
	 * is reported for it.
	 */
	public static int appShowMessagebox(
		byte[] title, byte[] text, byte[] okButton, byte[] cancelButton, byte[] neutralButton, final long ctx) {
		// The id is copied into a final local so the dismiss listener removes the entry of this
		// dialog even after nextDialogId has moved on.
		final int dialogId = nextDialogId;
		AlertDialog dialog =
			new AlertDialog.Builder(MainActivity.instance)
				.setTitle(bytesToString(title))
				.setMessage(bytesToString(text))
				.setPositiveButton(
					bytesToString(okButton),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showMessageBoxResult(ctx, 0);
						}
					})
				.setNegativeButton(
					bytesToString(cancelButton),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showMessageBoxResult(ctx, 1);
						}
					})
				.setNeutralButton(
					bytesToString(neutralButton),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showMessageBoxResult(ctx, 2);
						}
					})
				.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dialogs.remove(dialogId);
						}
					})
				.show();
		// Stored after show(); the dismiss listener removes the entry again, which a button press
		// also triggers because AlertDialog dismisses itself after the click.
		dialogs.put(dialogId, dialog);
		nextDialogId++;

		return dialogId;
	}

	/**
	 * Same flow as appShowMessagebox with an EditText as the dialog's content; every button
	 * reports its index together with the field's text, read at click time and encoded as UTF-8,
	 * through showGetTextDialogResult.
	 */
	public static int appShowGetTextDialog(
		byte[] title, byte[] text, byte[] okButton, byte[] cancelButton,
		byte[] neutralButton, byte[] defaultText, final long ctx) {
		final int dialogId = nextDialogId;

		final EditText input = new EditText(MainActivity.instance);

		AlertDialog dialog = new AlertDialog.Builder(MainActivity.instance)
			.setTitle(bytesToString(title))
			.setMessage(bytesToString(text))
			.setPositiveButton(
				bytesToString(okButton),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showGetTextDialogResult(ctx, 0, AppUtils.encodeUtf8(input.getText().toString()));
					}
				})
			.setNegativeButton(
				bytesToString(cancelButton),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showGetTextDialogResult(ctx, 1, AppUtils.encodeUtf8(input.getText().toString()));
					}
				})
			.setNeutralButton(
				bytesToString(neutralButton),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showGetTextDialogResult(ctx, 2, AppUtils.encodeUtf8(input.getText().toString()));
					}
				})
			.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialogs.remove(dialogId);
					}
				})
			.setView(input)
			.show();
		dialogs.put(dialogId, dialog);
		nextDialogId++;

		return dialogId;
	}

	/**
	 * Returns false for ids that were never issued or whose dialog is already gone; otherwise
	 * dismisses and returns true.
	 */
	public static boolean appCancelMessagebox(int messageboxId)
	{
		AlertDialog dialog = dialogs.get(messageboxId);
		if (dialog == null) {
			return false;
		}
		dialog.dismiss();
		// setOnDismissListener handler will remove the dialog from the map
		return true;
	}

	/**
	 * Dismisses every open dialog and then empties the map.
	 */
	public static void appCancelAllMessageboxes()
	{
		for (int id : dialogs.keySet()) {
			AlertDialog dialog = dialogs.get(id);
			dialog.dismiss();
		}
		dialogs.clear();
	}

	/**
	 * A null context gives no toast; the text is decoded from UTF-8 and shown for the long or
	 * short toast duration.
	 */
	public static void appShowPassivePopup(byte[] text, boolean longDuration, Context context) {
		if (context == null) {
			return;
		}
		String message = AppUtils.decodeUtf8(text);
		Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the URL with an ACTION_VIEW intent started from the main activity;
	 * FLAG_ACTIVITY_NEW_TASK places the viewer in its own task.
	 */
	public static void appOpenUrl(byte[] url) {
		Uri uri = Uri.parse(AppUtils.decodeUtf8(url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainActivity.instance.startActivity(intent);
	}

	public static void appSetDefaultFontSize(float size) {
		// Stored in pixels for later views only: 16 dp at density 3 gives 48 px for the next label
		// or text edit, while existing views keep their size.
		defaultFontSize = size * density;
	}

	/**
	 * Hides the soft keyboard for the focused view and then moves focus up the hierarchy; without
	 * a focused view nothing happens.
	 */
	public static void appHideKeyboard() {
		View focusView = MainActivity.instance.getCurrentFocus();

		if (focusView == null) {
			return;
		}

		InputMethodManager keyboard = (InputMethodManager)MainActivity.instance.
			getSystemService(Context.INPUT_METHOD_SERVICE);

		if (keyboard != null) {
			keyboard.hideSoftInputFromWindow(
				focusView.getWindowToken(),
				0);
		}

		// Make all parents focusable and let them request the focus.

		ViewParent parent = focusView.getParent();
		// Each ancestor ViewGroup, from the nearest upward, is made focusable including in touch
		// mode and asked to take focus; parents that are not ViewGroups are skipped but the walk
		// still continues through them to the root.
		while (parent != null) {
			if (parent instanceof ViewGroup) {
				ViewGroup parentViewGroup = (ViewGroup)parent;
				parentViewGroup.setFocusable(true);
				parentViewGroup.setFocusableInTouchMode(true);
				parentViewGroup.requestFocus();
			}
			parent = parent.getParent();
		}
	}

	public static View appActiveTextedit() {
		DebugLog.verbose("appActiveTextedit");
		// Returns the focused view only when it is a PRTextEdit; any other focus, or none, gives
		// null.
		View focusView = MainActivity.instance.getCurrentFocus();
		return focusView instanceof PRTextEdit ? focusView : null;
	}

	// Returns: byte[][]
	public static byte[][] appListAssetFiles(byte[] path) {
		// Lists the names in an asset directory as UTF-8 byte arrays; an IOException or a null
		// listing gives null, while an empty directory gives an empty array.
		String file = AppUtils.decodeUtf8(path);
		String[] files = null;
		try {
			files = MainActivity.getAppContext().getAssets().list(file);
		} catch (IOException e) {
			// ignore: return null to indicate failure
		}
		if (files == null) {
			return null;
		}
		byte[][] result = new byte[files.length][];
		for (int i = 0; i < files.length; ++i) {
			result[i] = AppUtils.encodeUtf8(files[i]);
		}
		return result;
	}

	/**
	 * fileSize caps how many bytes are read: a negative value reads all that available() reports,
	 * otherwise the smaller of the two. Example: available 1000 and fileSize 200 give a 200-byte
	 * buffer. A single read must fill the buffer or the result is null; an IOException also gives
	 * null.
	 */
	public static byte[] appLoadAssetsFile(byte[] filename, long fileSize) {
		String file = AppUtils.decodeUtf8(filename);
		byte[] result = null;

		try {
			InputStream in = MainActivity.getAppContext().getAssets().open(file);
			int available = in.available();
			if (fileSize < 0 || available <= fileSize) {
				result = new byte[available];
			} else {
				result = new byte[(int)fileSize];
			}
			int len = in.read(result);
			in.close();

			if (len != result.length) {
				DebugLog.error("Expected " + result.length + " bytes, "
					+ "but read " + len + " bytes for file " + file);
				result = null;
			}
		} catch (IOException e) {
			DebugLog.error("Failed to load file " + file + ", IOException: " + e);
		}

		return result;
	}

	/**
	 * Code 1 gives the app's internal files directory; 0 and any other code give an empty path.
	 */
	public static byte[] appGetDirectoryPath(int docType) {
		String path = "";
		switch (docType) {
			default:
			case 0:
				break;
			case 1:
				path =  MainActivity.getAppContext().getFilesDir().getPath();
				break;
		}
		return AppUtils.encodeUtf8(path);
	}

	public static native void showMessageBoxResult(long data, int id);

	public static native void showGetTextDialogResult(long data, int id, byte[] text);

	// ----- View ---------------------------------------------------------------------------------

	public static View viewCreate(int className, android.content.Context context, long obj) {
		// Creates the view kind at position className in ViewClass. Codes outside that range
		// return null before values() is indexed, which would otherwise throw. Each new view is
		// tagged with the native obj, kept in liveViews and given match-parent layout params.
		DebugLog.verbose("viewCreate start");

		View view;
		if (className < 0 || className >= ViewClass.values().length) {
			DebugLog.error(
				"viewCreate(): Invalid/Unknown viewClass " + className);
			return null;
		}

		switch (ViewClass.values()[className]) {
		case View:
			view = new View(context);
			break;

		case ViewGroup:
			view = new TouchViewGroup(context);
			break;

		case TableView:
			view = new PRTableView(context);
			break;

		case TableCellView:
			view = new PRTableCellView(context);
			break;

		case CustomPaintView:
			view = new PRCustomPaintView(context);
			break;

		case Label:
			view = new PRLabel(context, defaultFontSize);
			break;

		case Textedit:
			view = new PRTextEdit(context, defaultFontSize);
			break;

		case Button:
			view = new PRButton(context);
			break;

		case Switch:
			view = new PRSwitch(context);
			break;

		case Slider:
			view = new PRSlider(context);
			break;

		case TimePicker:
			view = new TimePickerView(context);
			break;

		case Throbber:
			view = new PRThrobber(context);
			break;

		case ProgressBar:
			view = new PRProgressBar(context);
			break;

		case VerticalScrollView:
			DebugLog.info("creating PRVerticalScrollView, viewContext=" + context);
			view = new PyramidVerticalScrollView(context);
			break;

		case HorizontalScrollView:
			DebugLog.info("creating PRHorizontalScrollView, viewContext=" + context);
			view = new PRHorizontalScrollView(context);
			break;

		case Imageview:
			view = new PRImageView(context);
			break;

		case GlView:
			view = new PRGlView(context);
			break;

		case WebView:
			view = new AssetWebView(context);
			break;

		default:
			DebugLog.error(
				"viewCreate(): Invalid viewClass " + ViewClass.values()[className] +
				"(" + className + ")");
			return null;
		}

		liveViews.add(view);
		// The long is boxed to Long in the tag, which is what viewGetUserObject casts it back to.
		view.setTag(R.id.pyramidui_view_user_data_tag, obj);

		// Default layout params that fill the parent
		view.setLayoutParams(new MatchParentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		DebugLog.verbose("viewCreate end");

		return view;
	}

	/**
	 * Detaches the view from its parent, if any, and drops the strong reference in liveViews; the
	 * parent is assumed to be a ViewGroup.
	 */
	public static void viewDestroy(View view) {
		DebugLog.verbose("viewDestroy start");

		if (view.getParent() != null) {
			((ViewGroup)view.getParent()).removeView(view);
		}
		liveViews.remove(view);

		DebugLog.verbose("viewDestroy end");
	}

	/**
	 * Returns the native object stored by viewCreate, or 0 when the view has no tag; any
	 * exception, such as a tag that is not a Long, is logged and also gives 0.
	 */
	public static long viewGetUserObject(View view) {
		try {
			Long result = (Long)view.getTag(R.id.pyramidui_view_user_data_tag);
			if (result == null) {
				return 0;
			} else {
				return result;
			}
		} catch(Exception e) {
			DebugLog.error("viewGetUserObject: Failed to get user object, exception: " + e);
			DebugLog.error("viewGetUserObject: view: " + view);
			return 0L;
		}
	}

	public static View viewGetParent(View view) {
		DebugLog.verbose("viewGetParent");
		// Detached views give null; the cast assumes the parent is a View.
		return (View)view.getParent();
	}

	/**
	 * Returns true whenever the view had a parent, even if indexOfChild did not find it there and
	 * nothing was removed.
	 */
	public static boolean viewRemoveFromParent(View view) {
		DebugLog.verbose("viewRemoveFromParent start");

		boolean removed = false;
		ViewParent parentViewParent = view.getParent();
		if (parentViewParent != null) {
			ViewGroup parent = (ViewGroup)parentViewParent;
			int index = parent.indexOfChild(view);
			if (index != -1) {
				parent.removeViewAt(index);
			}
			removed = true;
		}

		DebugLog.verbose("viewRemoveFromParent end");
		return removed;
	}

	/**
	 * PRTextEdit gets setTextWithoutEvent, other TextViews get setText, and any other view is only
	 * logged. Exceptions while setting the text are logged rather than thrown to the native
	 * caller.
	 */
	public static void viewSetText(View view, byte[] text) {
		if (view instanceof PRTextEdit) {
			PRTextEdit textEdit = (PRTextEdit)view;
			try {
				String str = bytesToString(text);
				textEdit.setTextWithoutEvent(str);
			} catch (Exception e) {
				DebugLog.error("Error trying to set text on TextView: " + e);
			}
			return;
		} else if (!(view instanceof TextView)) {
			DebugLog.warning("viewSetText(): unexpected type for view: " + view);
			return;
		} else {
			TextView textView = (TextView)view;
			try {
				String str = bytesToString(text);
				textView.setText(str);
			} catch (Exception e) {
				DebugLog.error("Error trying to set text on TextView: " + e);
			}
		}

	}

	public static byte[] viewGetText(View textedit) {
		String text = "";
		if (textedit instanceof TextView) {
			text = ((TextView)textedit).getText().toString();
		} else {
			DebugLog.warning("viewGetText(): unexpected type for view: " + textedit);
		}
		return stringToByteArray(text);
	}

	public static void viewSetFont(View view, byte[] font) {
		// The bytes are an asset path passed to Typeface.createFromAsset; non-TextViews are
		// ignored after the decoding.
		String fontAsset = bytesToString(font);

		if (!(view instanceof TextView)) {
			return;
		}

		TextView textView = (TextView)view;

		Typeface tf = Typeface.createFromAsset(view.getContext().getAssets(), fontAsset);
		textView.setTypeface (tf);
	}

	public static void viewSetTextColor(View label, int textColor) {
		DebugLog.verbose("viewSetTextColor start");
		if (label instanceof TextView) {
			((TextView)label).setTextColor(textColor);
		}
		DebugLog.verbose("viewSetTextColor end");
	}

	public static int viewGetTextColor(View label) {
		DebugLog.verbose("viewGetTextColor start");
		// The color currently drawn for the view's state; non-TextViews give 0.
		int color = label instanceof TextView?
			((TextView)label).getCurrentTextColor() : 0;
		DebugLog.verbose("viewGetTextColor end");
		return color;
	}

	public static float viewGetFontSize(View label) {
		DebugLog.verbose("viewGetFontSize start");
		// getTextSize reports pixels, converted to dp like viewGetLineHeight.
		float fontSize = label instanceof TextView?
			((TextView)label).getTextSize() * dpPerPixel : 0;
		DebugLog.verbose("viewGetFontSize end");
		return fontSize;
	}

	/**
	 * Line height is the distance from the font's top to its bottom metric, converted from pixels
	 * to dp; non-TextViews give 0.
	 */
	public static float viewGetLineHeight(View label) {
		if (label instanceof TextView) {
			Paint p=((TextView) label).getPaint();
			Paint.FontMetrics fontMetrics=p.getFontMetrics();
			return (fontMetrics.bottom - fontMetrics.top) * dpPerPixel;
		} else {
			return 0;
		}
	}

	/**
	 * The native size is in dp and set as pixels: 14 at density 3 becomes 42 px, which
	 * viewGetFontSize turns back into 14.
	 */
	public static void viewSetFontSize(View label, float fontSize) {
		DebugLog.verbose("viewSetFontSize start");
		if (label instanceof TextView) {
			((TextView)label).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * density);
		}
		DebugLog.verbose("viewSetFontSize end");
	}

	public static void viewBeginAnimation(View view) {
	}

	public static void viewCommitAnimation() {
	}

	// Returns the frame of a view in density-independent pixels. The returned
	// array has four elements consisting of x/y/width/height.
	public static float[] viewGetFrame(View view) {
		// Views placed with viewSetFrame report the stored TouchLayoutParams, e.g. left 60 px at
		// density 3 is 20 dp. Any other view reports its laid-out left and top with its measured
		// size.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof TouchViewGroup.TouchLayoutParams) {
			TouchViewGroup.TouchLayoutParams params = (TouchViewGroup.TouchLayoutParams)layoutParams;
			return new float[] {
				params.left * dpPerPixel,
				params.top * dpPerPixel,
				params.width * dpPerPixel,
				params.height * dpPerPixel,
			};
		} else {
			float[] result = new float[] {
				view.getLeft() * dpPerPixel,
				view.getTop() * dpPerPixel,
				view.getWidth() * dpPerPixel,
				view.getHeight() * dpPerPixel
			};
			// Width and height come from the last measure, such as viewSizeThatFits, rather than
			// from the last layout pass.
			result[2] = view.getMeasuredWidth() * dpPerPixel;
			result[3] = view.getMeasuredHeight() * dpPerPixel;
			return result;
		}
	}

	// frame is given in density-independent pixels, and contains four values: x/y/width/height.
	public static void viewSetFrame(View view, float[] frame) {
		// frame is given in dp, layoutParams are in pixels.
		int x = (int)(frame[0] * density);
		int y = (int)(frame[1] * density);
		int width = (int)(frame[2] * density);
		int height = (int)(frame[3] * density);
		// The frame is truncated to whole pixels and stored as absolute TouchLayoutParams: x =
		// 10.6 dp at density 1.5 gives 15 px. Replacing the params also triggers a new layout of
		// the view.
		ViewGroup.LayoutParams layoutParams = new TouchViewGroup.TouchLayoutParams(x, y, width, height);
		view.setLayoutParams(layoutParams);
	}

	// Returns the padding of a view. The returned array has four elements consisting of
	// left, right, top, bottom.
	public static float[] viewGetPadding(View view) {
		// Order is left, right, top, bottom, in dp, which differs from the left, top, right,
		// bottom order of View.setPadding.
		return new float[] {
			view.getPaddingLeft() * dpPerPixel,
			view.getPaddingRight() * dpPerPixel,
			view.getPaddingTop() * dpPerPixel,
			view.getPaddingBottom() * dpPerPixel,
		};
	}

	// Set the padding of a view. The parameter is expected to contain four elements
	// consisting of left, right, top, bottom.
	public static void viewSetPadding(View view, float[] padding) {
		DebugLog.verbose("viewSetPadding start");

		int left = (int)(padding[0] * density);
		int right = (int)(padding[1] * density);
		int top = (int)(padding[2] * density);
		int bottom = (int)(padding[3] * density);

		// Reordered into setPadding's left, top, right, bottom sequence from the left, right, top,
		// bottom input.
		view.setPadding(left, top, right, bottom);

		DebugLog.verbose("viewSetPadding end");
	}

	// Sets the touch event mode of a TouchViewGroup: 0 disabled, 1 single touch, otherwise multi touch.
	public static void viewSetTouchEventMode(View view, int touchEventMode) {
		// Any mode other than 0 or 1 becomes multi touch; views that are not TouchViewGroup are
		// only logged.
		if (view instanceof TouchViewGroup) {
			((TouchViewGroup)view).setTouchEventMode(
				touchEventMode == 0? TouchViewGroup.TouchMode.Disabled :
				touchEventMode == 1? TouchViewGroup.TouchMode.SingleTouch :
				TouchViewGroup.TouchMode.MultiTouch);
		} else {
			DebugLog.warning(
				"viewSetTouchEventMode: view is not a PRViewGroup, cannot set touch event mode to " +
				touchEventMode);
		}
	}

	// Returns: float[]
	// (width, height) - ideal size to fit the child within
	public static float[] viewSizeThatFits(View view, float[] size) {
		// PRThrobber always reports 50x50 without measuring. Other views are measured with AT_MOST
		// limits converted to pixels and the measured size is returned in dp: at density 2 a
		// 100x50 limit becomes 200x100 px, and a 150x60 px result comes back as 75x30.
		DebugLog.verbose("viewSizeThatFits start");

		if(view instanceof PRThrobber) {

			return new float[]{50.0f,50.0f};

		}
		int adjMaxWidth = (int)(size[0] * density);
		int adjMaxHeight = (int)(size[1] * density);
		view.measure(
			View.MeasureSpec.makeMeasureSpec(adjMaxWidth, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(adjMaxHeight, View.MeasureSpec.AT_MOST));

		float[] returnSize = new float[2];
		returnSize[0] = view.getMeasuredWidth() * dpPerPixel;
		returnSize[1] = view.getMeasuredHeight() * dpPerPixel;

		DebugLog.verbose(
			"viewSizeThatFits end, measured size in pixels: " +
			view.getMeasuredWidth() + "," + view.getMeasuredHeight() +
			", dp: " +
			view.getMeasuredWidth() * dpPerPixel + "," + view.getMeasuredHeight() * dpPerPixel);
		return returnSize;
	}

	public static int viewgroupChildCount(View viewGroup) {
		DebugLog.verbose("viewgroupChildCount start");
		ViewGroup parent = null;
		// Scroll views are unwrapped to their content view, so counts, indices and insertions
		// below refer to the scrolled children rather than the scroll view's own child; non-groups
		// have 0 children.
		if (viewGroup instanceof PyramidVerticalScrollView) {
			parent = ((PyramidVerticalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof PRHorizontalScrollView) {
			parent = ((PRHorizontalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof ViewGroup) {
			parent = (ViewGroup)viewGroup;
		}

		int result = parent != null? parent.getChildCount() : 0;

		DebugLog.verbose("viewgroupChildCount end");
		return result;
	}

	public static int viewgroupChildIndex(View viewGroup, View view) {
		DebugLog.verbose("viewgroupChildIndex start");
		ViewGroup parent = null;
		if (viewGroup instanceof PyramidVerticalScrollView) {
			parent = ((PyramidVerticalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof PRHorizontalScrollView) {
			parent = ((PRHorizontalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof ViewGroup) {
			parent = (ViewGroup)viewGroup;
		}

		// -1 means not found, also when viewGroup is not a group; identity comparison is used, not
		// equals.
		int result = -1;
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); ++i) {
				if (parent.getChildAt(i) == view) {
					result = i;
					break;
				}
			}
		}

		DebugLog.verbose("viewgroupChildIndex end");
		return result;
	}

	public static View viewgroupChildAt(View viewGroup, int index) {
		DebugLog.verbose("viewgroupChildAt start");
		ViewGroup parent = null;
		if (viewGroup instanceof PyramidVerticalScrollView) {
			parent = ((PyramidVerticalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof PRHorizontalScrollView) {
			parent = ((PRHorizontalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof ViewGroup) {
			parent = (ViewGroup)viewGroup;
		}

		View child = null;
		if (parent != null) {
			// getChildAt gives null for an index outside the children, so such an index returns
			// null here.
			child = parent.getChildAt(index);
		}

		DebugLog.verbose("viewgroupChildAt end");
		return child;
	}

	public static native void viewgroupLayoutChildren(View view);

	// Insert a view at a specifc index
	public static void viewgroupInsertChildView(
		View viewGroup,
		View view,
		int index) {
		// Inserts into the same unwrapped parent as the other viewgroup methods; addView throws
		// IllegalStateException when the view already has a parent, which is logged, leaving the
		// view where it was.
		DebugLog.verbose("viewgroupInsertChildView start");
		ViewGroup parent = null;
		if (viewGroup instanceof PyramidVerticalScrollView) {
			parent = ((PyramidVerticalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof PRHorizontalScrollView) {
			parent = ((PRHorizontalScrollView)viewGroup).getContentView();
		} else if (viewGroup instanceof ViewGroup) {
			parent = (ViewGroup)viewGroup;
		}

		if (parent != null) {
			try {
				parent.addView(view, index);
			} catch (IllegalStateException e) {
				DebugLog.error("viewgroupInsertChildView: IllegalStateException: " + e);
			}
		}
		DebugLog.verbose("viewgroupInsertChildView end");
	}

	public static void viewSetVisible(View view, boolean visible) {
		DebugLog.verbose("viewSetVisible: " + visible);
		// Hidden views become INVISIBLE rather than GONE, so they keep their place in layout.
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The view's context must be an Activity or the cast throws; the display size in pixels is
	 * returned in dp.
	 */
	public static float[] viewGetWindowSize(View view) {
		Display display = ((Activity)view.getContext()).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float[] result = { size.x * dpPerPixel, size.y * dpPerPixel };
		return result;
	}

	public static void viewRedraw(View view) {
		DebugLog.verbose("viewRedraw start");
		view.invalidate();
		DebugLog.verbose("viewRedraw end");
	}

	public static void viewLayout(View view) {
		DebugLog.verbose("viewLayout start");
		// Schedules a new measure and layout pass, whereas viewRedraw only redraws with the
		// current layout.
		view.requestLayout();
		DebugLog.verbose("viewLayout end");
	}

	public static boolean viewIsVisible(View view) {
		DebugLog.verbose("viewIsVisible");
		return view.getVisibility() == View.VISIBLE;
	}

	public static void viewSetAlpha(View view, float alpha) {
		DebugLog.verbose("viewSetAlpha: " + alpha);
		view.setAlpha(alpha);
		DebugLog.verbose("viewSetAlpha end");
	}

	public static float viewGetAlpha(View view) {
		DebugLog.verbose("viewGetAlpha");
		return view.getAlpha();
	}

	public static void viewSetAnimationDuration(float duration) {
	}

	public static void viewSetRotation(View view, float rotation) {
		view.setRotation(rotation);
	}

	public static void viewSetBackgroundColor(View view, int color) {
		// Goes through getGradientBackground so a border or corner radius already set stays in
		// place when the color changes.
		DebugLog.verbose("viewSetBackgroundColor: " + color);

		GradientDrawable background = getGradientBackground(view);
		background.setColor(ColorStateList.valueOf(color));
	}

	/**
	 * Reads a ColorDrawable's color, or a GradientDrawable's solid color on API 24 and later,
	 * where getColor exists. Other backgrounds, a gradient without a solid color, or older APIs
	 * give 0, which animView then uses as the start color.
	 */
	public static int viewGetBackgroundColor(View view) {
		DebugLog.verbose("viewGetBackgroundColor start");

		Drawable background = view.getBackground();
		if (background instanceof ColorDrawable) {
			return ((ColorDrawable)background).getColor();
		}
		if (background instanceof GradientDrawable) {
			GradientDrawable gradient = (GradientDrawable)background;
			if (android.os.Build.VERSION.SDK_INT >= 24 &&
					gradient.getColor() != null) {
				return gradient.getColor().getDefaultColor();
			}
		}

		DebugLog.verbose("viewGetBackgroundColor end");

		return 0;
	}

	public static native void viewSingleTouchEvent(View view, int action, float x, float y);

	public static native void viewMultiTouchEvent(
		View view, int action, int offsetPointerIds, float x, float y, int pointerCount);

	public static void viewSetBorder(View view, float width, int color) {
		// The width is in dp and the stroke in whole pixels: 0.3 dp at density 2 is 0.6 px and
		// becomes 1, while 0 stays 0 and removes the border.
		GradientDrawable background = getGradientBackground(view);

		float pixelWidth = width * density;
		int intWidth = (int)pixelWidth;
		if (pixelWidth > 1E-5 && pixelWidth < 1) {
			// A non-zero width that would round down to zero still gets a visible border.
			intWidth = 1;
		}
		background.setStroke(intWidth, color);
	}

	public static void viewSetCornerRadius(View view, float radius) {
		DebugLog.verbose("viewSetCornerRadius start");
		GradientDrawable background = getGradientBackground(view);
		// Radius in dp scaled to pixels, applied to all four corners of the shared gradient
		// background.
		background.setCornerRadius(radius * density);
	}

	public static void viewSetEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
	}

	public static boolean viewIsEnabled(View view) {
		return view.isEnabled();
	}

	/**
	 * Draws a two-color linear gradient; setColors replaces any solid color. The drawable's size
	 * is set to the gradient extent in pixels and its center to half that extent as a fraction of
	 * the view size: startX 0, endX 100, density 2 and a 400 px wide view give a center x of 0.25.
	 */
	public static void viewSetLinearGradient(
		View view,
		float startX,
		float startY,
		float endX,
		float endY,
		int startColor,
		int endColor) {
		GradientDrawable drawable = getGradientBackground(view);
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		drawable.setColors(new int[] { startColor, endColor });
		drawable.setShape(GradientDrawable.RECTANGLE);

		float width = (endX - startX) * density;
		float height = (endY - startY) * density;
		float gradientCenterX = 0.5f * (endX - startX) * density / view.getWidth();
		float gradientCenterY = 0.5f * (endY - startY) * density / view.getHeight();

		drawable.setSize((int)width, (int)height);
		drawable.setGradientCenter(gradientCenterX, gradientCenterY);
	}

	/**
	 * Draws a two-color radial gradient with its radius in pixels and its center given as a
	 * fraction of the view size: x = 50 dp at density 2 on a 200 px wide view gives 0.5.
	 */
	public static void viewSetRadialGradient(
		View view,
		float x,
		float y,
		float radius,
		int startColor,
		int endColor) {
		GradientDrawable drawable = getGradientBackground(view);
		drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);

		/** The colors */
		drawable.setColors(new int[] { startColor, endColor });

		/** Radius of the gradient */
		drawable.setGradientRadius(radius * density);

		/**
		 * Gradient centre as a fraction of width/height
		 */

		float gradientCenterX = x * density / view.getWidth();
		float gradientCenterY = y * density / view.getHeight();
		drawable.setGradientCenter(gradientCenterX, gradientCenterY);

		// The drawable is installed again, with setBackgroundDrawable before API 16, where
		// setBackground is not available.
		if (Build.VERSION.SDK_INT < 16) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	public static native void scrollViewBeginDragging(long ctx);

	public static native void scrollViewDidScroll(long ctx);

	// ----- Scrollview ---------------------------------------------------------------------------

	public static void scrollviewEnableOverscroll(View view, int directionEnabled) {
		// Only bit 0 of directionEnabled is read, and it controls overscroll of either scroll view
		// type, vertical or horizontal.
		boolean enableX = (directionEnabled & 0x1) != 0;

		if (view instanceof PyramidVerticalScrollView) {
			((PyramidVerticalScrollView)view).setOverScrollMode(
				enableX ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
		} else if (view instanceof PRHorizontalScrollView) {
			((PRHorizontalScrollView)view).setOverScrollMode(
				enableX ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
		}
	}

	public static void scrollviewSetContentSize(View view, float width, float height) {
		DebugLog.verbose("scrollviewSetContentSize start");
		// Content size is passed on in pixels, truncated from dp times density.
		int adjWidth = (int)(width * density);
		int adjHeight = (int)(height * density);

		if (view instanceof PyramidVerticalScrollView) {
			((PyramidVerticalScrollView)view).setContentSize(adjWidth, adjHeight);
		} else if (view instanceof PRHorizontalScrollView) {
			((PRHorizontalScrollView)view).setContentSize(adjWidth, adjHeight);
		}
		DebugLog.verbose("scrollviewSetContentSize end");
	}

	/**
	 * The current scroll position in pixels converted to dp.
	 */
	public static float[] scrollviewGetContentOffset(View view) {
		return new float[] {view.getScrollX() * dpPerPixel, view.getScrollY() * dpPerPixel};
	}

	public static float[] scrollviewGetContentSize(View view) {
		float[] size = null;
		// Views that are neither scroll view type report a 0x0 content size.
		if (view instanceof PyramidVerticalScrollView) {
			size = new float[] {
				((PyramidVerticalScrollView)view).getContentWidth() * dpPerPixel,
				((PyramidVerticalScrollView)view).getContentHeight() * dpPerPixel
			};
		} else if (view instanceof PRHorizontalScrollView) {
			size = new float[] {
				((PRHorizontalScrollView)view).getContentWidth() * dpPerPixel,
				((PRHorizontalScrollView)view).getContentHeight() * dpPerPixel
			};
		} else {
			size = new float[] { 0.0f, 0.0f };
		}
		return size;
	}

	public static void scrollviewSetContentOffset(View view, float offsetX, float offsetY, boolean animated) {
		// Animated requests use smoothScrollTo for ScrollView and HorizontalScrollView; everything
		// else, and all non-animated requests, jump at once with scrollTo. Offsets are converted
		// from dp to pixels.
		if (animated && view instanceof ScrollView) {
			((ScrollView)view).smoothScrollTo((int)(offsetX * density), (int)(offsetY * density));
		} else if (animated && view instanceof HorizontalScrollView) {
			((HorizontalScrollView)view).smoothScrollTo((int)(offsetX * density), (int)(offsetY * density));
		} else {
			view.scrollTo((int)(offsetX * density), (int)(offsetY * density));
		}
	}

	public static boolean glviewSetup(View view, int autoSwapDisabled) {
		// The cast throws for a view that is not a PRGlView; otherwise true is returned after
		// setup.
		DebugLog.verbose("glviewSetup start");
		((PRGlView)view).setup(autoSwapDisabled);
		DebugLog.verbose("glviewSetup end");
		return true;
	}

	public static void glviewSetFrameInterval(View view, int frameInterval) {
		DebugLog.verbose("glviewSetFrameInterval start");
		((PRGlView)view).setFrameInterval(frameInterval);
		DebugLog.verbose("glviewSetFrameInterval end");
	}

	public static void glviewRenderFrame(View view) {
		DebugLog.verbose("glviewRenderFrame start");
		((PRGlView)view).requestRender();
		DebugLog.verbose("glviewRenderFrame end");
	}

	/**
	 * queueEvent runs the runnable on the GL render thread, so glviewCustomCall(ctx) is called
	 * there rather than on the caller's thread.
	 */
	public static void glviewPostToRenderThread(View view, final long ctx) {
		DebugLog.verbose("glviewPostToRenderThread start");
		((PRGlView)view).queueEvent(new Runnable() {
			public void run() {
				glviewCustomCall(ctx);
			}});
		DebugLog.verbose("glviewPostToRenderThread end");
	}

	public static void glviewWaitForPostedCalls(View view) {

	}

	public static native void glviewCall(View glview, int command, float x, float y);

	public static native void glviewCustomCall(long ctx);

	// ----- Button -------------------------------------------------------------------------------

	public static native void buttonDown(long obj);
	public static native void buttonUp(long obj);
	public static native void buttonCancel(long obj);

	// ----- TableView ----------------------------------------------------------------------------

	public static native void tableViewCellHandleTransform(long ctx, float fraction);
	public static native void tableViewCellEndTransform(long ctx);

	// ----- Switch -------------------------------------------------------------------------------

	public static native void switchCheckedChanged(View view, boolean isChecked);

	public static boolean switchIsChecked(View view) {
		// Returns false, after logging, for views that are not PRSwitch.
		if (!(view instanceof PRSwitch)) {
			DebugLog.error("switchIsChecked() called on invalid view " + view);
			return false;
		}
		return ((PRSwitch)view).isChecked();
	}

	/**
	 * Uses setCheckedWithoutEvents on the PRSwitch; other views are logged and left unchanged.
	 */
	public static void switchSetChecked(View view, boolean isChecked) {
		if (!(view instanceof PRSwitch)) {
			DebugLog.error("switchSetChecked() called on invalid view " + view);
			return;
		}
		((PRSwitch)view).setCheckedWithoutEvents(isChecked);
	}

	public static void switchSetColors(View view, int onColor, int offColor, int switchColor) {
		if (!(view instanceof PRSwitch)) {
			DebugLog.error("switchSetColors() called on invalid view " + view);
			return;
		}
		((PRSwitch)view).setColors(onColor, offColor, switchColor);
	}

	// ----- Slider -------------------------------------------------------------------------------

	public static native void sliderValueChanged(long ctx, float value);

    public static void sliderSetValues(View sliderView, int numSteps, float minValue, float maxValue, float currentValue) {
        // The cast throws ClassCastException for views that are not PRSlider.
        PRSlider slider = (PRSlider) sliderView;
        slider.setValues(numSteps, minValue, maxValue, currentValue);
    }

	// ----- ProgressBar --------------------------------------------------------------------------

    public static void progressBarSetValue(View progressBar, float percent) {
            // Other views are logged and ignored. Fractional parts below 1/10000 are dropped by
            // the int cast.
            if (!(progressBar instanceof PRProgressBar)) {
                DebugLog.error("progressBarSetValue() called on invalid view" + progressBar);
                return;
            }
            PRProgressBar pbar = (PRProgressBar)progressBar;
            // The value is stored scaled by 10000, so 0.25 becomes 2500. progressBarGetValue
            // divides it back to the fraction.
            pbar.setProgress((int)(percent * 10000.0f));
    }

    public static float progressBarGetValue(View progressBar) {
        if (!(progressBar instanceof PRProgressBar)) {
            DebugLog.error("progressBarGetValue() called on invalid view" + progressBar);
            return 0.0f;
        }
        PRProgressBar pbar = (PRProgressBar)progressBar;
        // Reverses the scaling in progressBarSetValue: a stored 2500 returns 0.25.
        return pbar.getProgress() / 10000.0f;
    }

	// ----- TimePicker ---------------------------------------------------------------------------

	public static native void timepickerValueChanged(long ctx, long seconds);

	public static void timepickerSetSeconds(View view, long seconds) {
		// castView returns null for other view types, after logging, so each timepicker method
		// returns early or gives 0 for them.
		TimePickerView timePickerView = castView(view, TimePickerView.class);
		if (timePickerView == null) {
			return;
		}
		timePickerView.setSeconds(seconds);
	}

	public static long timepickerGetSeconds(View view) {
		TimePickerView timePickerView = castView(view, TimePickerView.class);
		if (timePickerView == null) {
			return 0;
		}
		return timePickerView.getSeconds();
	}

	public static void timepickerSetMode(View view, int mode) {
		TimePickerView timePickerView = castView(view, TimePickerView.class);
		if (timePickerView == null) {
			return;
		}
		timePickerView.setMode(mode);
	}

	public static void timepickerSetMinMax(View view, long min, long max) {
		TimePickerView timePickerView = castView(view, TimePickerView.class);
		if (timePickerView == null) {
			return;
		}
		timePickerView.setRange(min, max);
	}

	// ----- Timer --------------------------------------------------------------------------------

	public static Timer timerCreate(int millis, boolean repeat, long ctx) {
		// The timer is kept in liveViews until timerDelete cancels it and removes it.
		DebugLog.verbose("timerCreate start");
		Timer timer = new Timer(millis, repeat, ctx);
		liveViews.add(timer);
		DebugLog.verbose("timerCreate end");
		return timer;
	}

	public static void timerDelete(Timer timer) {
		DebugLog.verbose("timerDelete start");
		timer.cancel();
		liveViews.remove(timer);
		DebugLog.verbose("timerDelete end");
	}

	public static native void timerFunc(long ctx);

	// ----- General utility functions ------------------------------------------------------------

	public static void setMinLogLevel(int minLogLevel) {
		// Sets the shared threshold that DebugLog uses for all logging from this class.
		DebugLog.minLogLevel = minLogLevel;
	}

	public static byte[] stringToByteArray(String str) {
		// UTF-8 is a charset every Java platform must support, so the null from the catch branch
		// is not expected in practice.
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugLog.error("Internal error converting a string to bytearray: " + e);
			return null;
		}
	}

	/**
	 * Input filter that keeps the whole text within maxBytes UTF-8 bytes, trimming inserted text
	 * from its end when it would overflow.
	 */
	public static class ByteLengthFilter implements InputFilter {
		private final int maxBytes;

		public ByteLengthFilter(int maxBytes) {
			this.maxBytes = maxBytes;
		}

		/**
		 * Returning null accepts the change as typed, "" rejects the insertion and any other value
		 * replaces it, as InputFilter defines.
		 */
		@Override public CharSequence filter(
			CharSequence source, int startCharIndex, int endCharIndex,
			Spanned dest, int destStartCharIndex, int destEndCharIndex) {
			// Pure deletions never increase the byte count, so they are always accepted.
			if (startCharIndex == endCharIndex) {
				// deletion, not a replacement
				return null;
			}

			String beforeDestPrefix =
				dest.subSequence(0, destStartCharIndex).toString();
			String afterDestPostfix =
				dest.subSequence(destEndCharIndex, dest.length()).toString();
			byte[] beforeDestPrefixBytes = AppUtils.encodeUtf8(beforeDestPrefix);
			byte[] afterDestPostfixBytes = AppUtils.encodeUtf8(afterDestPostfix);
			// Bytes left for the new text after the kept text on both sides of the replaced range:
			// with maxBytes 10, a prefix "abc" and no suffix, 7 bytes remain.
			int availBytes = maxBytes - (beforeDestPrefixBytes.length + afterDestPostfixBytes.length);
			if (availBytes <= 0) {
				return "";
			}

			String addition = source.subSequence(startCharIndex, endCharIndex).toString();
			int additionLength = AppUtils.encodeUtf8(addition).length;
			if (additionLength <= availBytes) {
				// The new addition fits into the space that we have.
				return null;
			}

			// Cut off characters from the end, keeping surrogate pairs together, until it fits
			while (additionLength > availBytes) {
				// Drops one character, or two when the last two form a surrogate pair, so no lone
				// high surrogate is left. Example: 4 available bytes and "aé€" (1 + 2 + 3 = 6
				// bytes) become "aé" (3 bytes); an emoji of two chars and 4 bytes goes in one
				// step.
				addition = addition.substring(
					0,
					addition.length() >= 2 &&
					Character.isHighSurrogate(addition.charAt(addition.length() - 2))?
					addition.length() - 2 : addition.length() - 1);
				additionLength = AppUtils.encodeUtf8(addition).length;
			}

			// Spans of the kept part of the source are copied onto the trimmed text so styling
			// survives; plain sources get the trimmed string.
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(addition);
				TextUtils.copySpansFrom((Spanned) source, startCharIndex, startCharIndex + addition.length(),
					null, sp, 0);
				return sp;
			} else {
				return addition;
			}
		}
	}

	static private native void nativeInit();

	// ----- View ---------------------------------------------------------------------------------

	static class MatchParentLayoutParams extends ViewGroup.LayoutParams {
		/**
		 * A separate subclass, so instanceof checks such as viewGetFrame's tell these defaults
		 * apart from frames set by viewSetFrame.
		 */
		MatchParentLayoutParams(int w, int h) {
			super(w, h);
		}
	}

	/**
	 * Must run before views are created or converted: it stores the application context, the
	 * density and its reciprocal, and the Handler used by appDoAsync. At density 3.0 dpPerPixel
	 * becomes about 0.333.
	 */
	static void init(Context context) {
		PyramidUIJNI.applicationContext = context.getApplicationContext();
		PyramidUIJNI.density = context.getResources().getDisplayMetrics().density;
		PyramidUIJNI.dpPerPixel = 1.0f / density;
		PyramidUIJNI.mainHandler = new Handler();
	}

	static public Object imageviewGetImage(View imageView) {
		return ((ImageView)imageView).getDrawable();
	}

	static public void imageviewSetImage(View imageView, Drawable image) {
		((ImageView)imageView).setImageDrawable(image);
	}

    /**
     * ImageView.setColorFilter with a color uses SRC_ATOP mode, so the tint covers the drawn
     * pixels and keeps their transparency.
     */
    static public void imageviewSetTintColor(View imageView, int tint) {
		((ImageView)imageView).setColorFilter(tint);
	}

	/**
	 * Resolves the name as a drawable resource in the app package. getIdentifier gives 0 for
	 * unknown names, and loading id 0 throws Resources.NotFoundException, which is logged and
	 * turns into a null result.
	 */
	static public Drawable imageLoad(Context context, byte[] nameBytes) {
		String name = bytesToString(nameBytes);
		Drawable drawable = null;
		DebugLog.verbose("imageLoad: " + name);
		try {
			drawable = ContextCompat.getDrawable(context,
				context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
		} catch (Resources.NotFoundException e) {
			DebugLog.warning("Resource not found: " + name);
		}
		DebugLog.verbose("imageLoad end");

		return drawable;
	}

	static public void imageDestroy(Drawable drawable) {
		DebugLog.verbose("imageDestroy start");
		DebugLog.verbose("imageDestroy end");
	}

	static public float[] imageSize(Drawable drawable) {
		DebugLog.verbose("imageSize start");
		// A null drawable, as imageLoad returns for unknown names, reports a 0x0 size.
		if (drawable == null) {
			return new float[] { 0, 0 };
		}
		// The size is the intrinsic size in pixels, not dp.
		float[] size = { drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() };
		DebugLog.verbose("imageSize end");
		return size;
	}

	static public long imageGetCppObject(Object drawable) {
		DebugLog.warning("TODO: imageGetCppObject");
		return 0;
	}

	static public void paintContextSetLineWidth(PRCustomPaintView.PaintContext paintContext, float width) {
		// Stroke width in dp scaled to pixels on the shared Paint.
		paintContext.paint.setStrokeWidth(width * density);
	}

	static public void paintContextSetStrokeColor(
		PRCustomPaintView.PaintContext paintContext,
		int strokeColor) {
		// Only stored here; paintContextDrawAndClearPath applies it when drawing and resets it to
		// 0 afterwards. The fill color below works the same way.
		paintContext.strokeColor = strokeColor;
	}

	static public void paintContextSetFillColor(
		PRCustomPaintView.PaintContext paintContext,
		int fillColor) {
		paintContext.fillColor = fillColor;
	}

    static public void paintContextMoveTo(
		PRCustomPaintView.PaintContext paintContext,
		float x,
		float y) {
        // The path is created lazily by the first segment call after a draw, since
        // paintContextDrawAndClearPath sets it to null; coordinates are scaled from dp to pixels.
        if (paintContext.path == null) {
            paintContext.path = new Path();
        }
        paintContext.path.moveTo(x * density, y * density);
    }

	static public void paintContextAddLineTo(
		PRCustomPaintView.PaintContext paintContext,
		float x,
		float y) {
        if (paintContext.path == null) {
            paintContext.path = new Path();
        }
		paintContext.path.lineTo(x * density, y * density);
    }

    static public void paintContextAddArc(
		PRCustomPaintView.PaintContext paintContext,
		float x,
		float y,
		float radius,
		float startAngle,
		float endAngle) {
        // The arc's oval is the square of side 2 × radius around (x, y), in pixels; the two angle
        // values go to Path.addArc unchanged, in degrees.
        if (paintContext.path == null) {
            paintContext.path = new Path();
        }
		paintContext.path.addArc(
				(x - radius) * density, (y - radius) * density,
				(x + radius) * density, (y + radius) * density,
				startAngle, endAngle);
    }

    /**
     * Closes the current path and draws it, fill first and stroke second so the outline lies on
     * top. A path must have been started with moveTo, addLineTo or addArc, or the first line
     * throws NullPointerException.
     */
    static public void paintContextDrawAndClearPath(
		PRCustomPaintView.PaintContext paintContext,
		int paintAction) {
        paintContext.path.close();
		// Bit 2: fill, bit 1: stroke
		if ((paintAction & 2) != 0) {
			paintContext.paint.setStyle(Paint.Style.FILL);
			paintContext.paint.setColor(paintContext.fillColor);
			paintContext.canvas.drawPath(paintContext.path, paintContext.paint);
		}

		if ((paintAction & 1) != 0) {
			paintContext.paint.setStyle(Paint.Style.STROKE);
			paintContext.paint.setColor(paintContext.strokeColor);
			paintContext.canvas.drawPath(paintContext.path, paintContext.paint);
		}
        // Clearing the path and both colors makes the next shape start from an empty path with
        // transparent colors unless they are set again.
        paintContext.path = null;
        paintContext.strokeColor = 0;
        paintContext.fillColor = 0;
    }

	static public native void onPaint(long callback, PRCustomPaintView.PaintContext paintContext);

	// ----- WebView ------------------------------------------------------------------------------

	static public void webViewLoadAssetsUrl(View webView, byte[] url) {
		// Views that are not AssetWebView are logged and ignored, and a null url does nothing; the
		// bytes are decoded from UTF-8 before loading.
		if (!(webView instanceof AssetWebView)) {
			DebugLog.error("Invalid parameter, not a PRWebView");
			return;
		}

		if (url == null) {
			return;
		}

		String urlString = AppUtils.decodeUtf8(url);
        ((AssetWebView)webView).loadAsset(urlString);
	}

	// ----- Animation ----------------------------------------------------------------------------

	static public int animCreate(float durationSeconds) {
		// Creates an empty AnimatorSet whose duration, converted from seconds to milliseconds
		// (0.25 becomes 250), applies to every animator added later by animView. Nothing runs
		// until animStart.
		Animation animation = new Animation();
		animation.id = nextAnimationId;
		nextAnimationId++;

		animation.animatorSet = new AnimatorSet();
		animation.animatorSet.setDuration((long)(durationSeconds * 1000));

		animations.put(animation.id, animation);

		return animation.id;
	}

	// animationFields bits: 1 frame, 2 alpha, 4 rotation, 8 background color
	static public void animView(
			int animationId,
			View view,
			int animationFields,
			float x, float y, float width, float height,
			float alpha,
			float rotation,
			int backgroundColor) {
		// Adds animators for the fields flagged in animationFields to the animation with the given
		// id. The frame flag moves the view by translation from 0 to the difference between the
		// requested and current position; alpha and rotation animate from the current value to the
		// target, and the background color from the current color through ArgbEvaluator.
		if (view == null) {
			DebugLog.warning("animView: invalid null view");
			return;
		}

		Animation animation = animations.get(animationId);
		ObjectAnimator animator;
		if ((animationFields & 1) != 0) {
			float[] currentFrame = viewGetFrame(view);
			// Offset in pixels: current x 10 dp, target 30 dp and density 2 give a translation of
			// 40 px.
			float dx = (x - currentFrame[0]) * density;
			float dy = (y - currentFrame[1]) * density;
			ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f, dx);
			ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "translationY", 0f, dy);
			animation.animators.add(xAnimator);
			animation.animators.add(yAnimator);
		}
		if ((animationFields & 2) != 0) {
			animator = ObjectAnimator.ofFloat(view, "alpha", alpha);
			animation.animators.add(animator);
		}
		if ((animationFields & 4) != 0) {
			animator = ObjectAnimator.ofFloat(view, "rotation", rotation);
			animation.animators.add(animator);
		}
		if ((animationFields & 8) != 0) {
			animator = ObjectAnimator.ofInt(
				view,
				"backgroundColor",
				viewGetBackgroundColor(view), backgroundColor);
			animator.setEvaluator(new ArgbEvaluator());
			animation.animators.add(animator);
		}
	}

	static public native void animStopped(boolean succeeded, int animationId, long ctx);

	/**
	 * Runs all collected animators together. When the set ends, translations from frame animations
	 * are folded into the target's TouchLayoutParams, the animation is removed from the map and
	 * animStopped reports whether it finished without being cancelled.
	 */
	static public void animStart(int animationId, final long ctx) {
		final Animation animation = animations.get(animationId);
		if (animation == null) {
			DebugLog.error("animStart(): Have no animation with id " + animationId);
			return;
		}

		animation.animatorSet.playTogether(animation.animators);
		animation.animatorSet.addListener(
			new Animator.AnimatorListener() {
				// Animator calls onAnimationCancel before onAnimationEnd when cancelled, so this
				// flag is already set when the end handler reads it.
				private boolean cancelled = false;

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animEnded) {
					for (Animator anim : animation.animators) {
						ObjectAnimator objAnim = (ObjectAnimator)anim;
						View target = (View)objAnim.getTarget();

						// Skip animators without a target, and all of them after an abort
						if (target == null || cancelled) {
							continue;
						}

						String propertyName = objAnim.getPropertyName();
						if (propertyName != null && (
								propertyName.equals("translationX") ||
								propertyName.equals("translationY"))) {
							// Corresponding values were propagated via animation;
							// now apply them to the view's layout params and reset the translation.
							if (target.getLayoutParams() instanceof TouchViewGroup.TouchLayoutParams) {
								TouchViewGroup.TouchLayoutParams layoutParams = (TouchViewGroup.TouchLayoutParams)target.getLayoutParams();
								// Example: left 100 px with translationX 40 becomes 140 and the
								// translation is reset to 0, so the view stays where the animation
								// left it instead of moving twice.
								layoutParams.left = (int)(layoutParams.left + target.getTranslationX());
								layoutParams.top = (int)(layoutParams.top + target.getTranslationY());
								target.setTranslationX(0);
								target.setTranslationY(0);
								target.setLayoutParams(layoutParams);
							} else {
								DebugLog.info("onAnimationEnd: target has no PRViewGroup.LayoutParams, cannot make translations permanent");
								DebugLog.info("onAnimationEnd: target: " + target);
								DebugLog.info("onAnimationEnd: target layout params: " + target.getLayoutParams());
							}
						}
					}
					// Removal makes isAnimRunning false for this id before the native side is told
					// that the animation stopped.
					animations.remove(animation.id);
					animStopped(!cancelled, animation.id, ctx);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					cancelled = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
		animation.animatorSet.start();
	}

	/**
	 * Cancelling the set triggers the listener from animStart, which reports the animation as not
	 * succeeded and removes it.
	 */
	static public void animAbort(int animationId) {
		Animation animation = animations.get(animationId);
		if (animation == null) {
			DebugLog.error("animAbort(): Have no animation with id " + animationId);
			return;
		}
		animation.animatorSet.cancel();
	}

	/**
	 * True from animCreate until the end listener removes the entry, so an animation that was
	 * created but not yet started also counts as running.
	 */
	static public boolean isAnimRunning(int animationId) {
		return null != animations.get(animationId);
	}
}
