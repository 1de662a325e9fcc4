/* Stand-in for the app's native core (libpresencedetector), which is not in this repo: every native method
 * of PyramidUIJNI and PresenceDetectorJNI logs its call to the tag "native"; it computes nothing of the app's own. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *text; size_t len; } Line;

static void add(Line *line, const char *bytes, size_t n)
{
    line->text = realloc(line->text, line->len + n + 1);
    memcpy(line->text + line->len, bytes, n);
    line->len += n;
    line->text[line->len] = 0;
}

static void addText(Line *line, const char *text) { add(line, text, strlen(text)); }

static void addBytes(JNIEnv *env, Line *line, jbyteArray bytes)
{
    if (bytes == NULL) {
        addText(line, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    add(line, (const char *)data, n);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

static jlong userObject(JNIEnv *env, jobject view)
{
    jclass cls = (*env)->FindClass(env, "com/eltator/pyramidui/PyramidUIJNI");
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "viewGetUserObject", "(Landroid/view/View;)J");
    return (*env)->CallStaticLongMethod(env, cls, get, view);
}

static void addClassName(JNIEnv *env, Line *line, jobject obj)
{
    if (obj == NULL) {
        addText(line, "null");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jclass clsClass = (*env)->GetObjectClass(env, cls);
    jstring name = (*env)->CallObjectMethod(env, cls, (*env)->GetMethodID(env, clsClass, "getName", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    addText(line, chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

/* Logs "name(arg, arg, ...)". Argument kinds: i int, j long, f float or double, z boolean, b byte[],
 * a byte[][], v View (its user object), o any other object (its class name). */
static void logCall(JNIEnv *env, const char *name, const char *kinds, ...)
{
    Line line = { NULL, 0 };
    char number[64];
    va_list args;
    va_start(args, kinds);
    addText(&line, name);
    addText(&line, "(");
    for (const char *k = kinds; *k; k++) {
        if (k != kinds)
            addText(&line, ", ");
        switch (*k) {
            case 'i': snprintf(number, sizeof number, "%d", va_arg(args, int)); addText(&line, number); break;
            case 'j': snprintf(number, sizeof number, "%lld", (long long)va_arg(args, jlong)); addText(&line, number); break;
            case 'f': snprintf(number, sizeof number, "%g", va_arg(args, double)); addText(&line, number); break;
            case 'z': addText(&line, va_arg(args, int) ? "true" : "false"); break;
            case 'b': addBytes(env, &line, va_arg(args, jbyteArray)); break;
            case 'v': {
                jobject view = va_arg(args, jobject);
                snprintf(number, sizeof number, "%lld", view ? (long long)userObject(env, view) : 0LL);
                addText(&line, view ? number : "null");
                break;
            }
            case 'a': {
                jobjectArray array = va_arg(args, jobjectArray);
                jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
                addText(&line, "[");
                for (jsize i = 0; i < n; i++) {
                    if (i > 0)
                        addText(&line, ", ");
                    addBytes(env, &line, (*env)->GetObjectArrayElement(env, array, i));
                }
                addText(&line, "]");
                break;
            }
            default: addClassName(env, &line, va_arg(args, jobject)); break;
        }
    }
    va_end(args);
    addText(&line, ")");

    jbyteArray bytes = (*env)->NewByteArray(env, line.len);
    (*env)->SetByteArrayRegion(env, bytes, 0, line.len, (const jbyte *)line.text);
    free(line.text);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobject msg = (*env)->NewObject(env, stringClass, (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V"),
                                    bytes, (*env)->NewStringUTF(env, "UTF-8"));
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
                                (*env)->NewStringUTF(env, "native"), msg);
}

/* ----- the main view, built through PyramidUIJNI as the core builds it ----- */

static jlong nextObject = 1;

static jobject buildMainView(JNIEnv *env, jobject context)
{
    jclass ui = (*env)->FindClass(env, "com/eltator/pyramidui/PyramidUIJNI");
    jmethodID viewCreate = (*env)->GetStaticMethodID(env, ui, "viewCreate", "(ILandroid/content/Context;J)Landroid/view/View;");
    jobject root = (*env)->CallStaticObjectMethod(env, ui, viewCreate, 1, context, nextObject++);
    jobject label = (*env)->CallStaticObjectMethod(env, ui, viewCreate, 2, context, nextObject++);

    jclass app = (*env)->FindClass(env, "de/evmevan/presencedetector/PresenceDetectorJNI");
    jobject version = (*env)->CallStaticObjectMethod(env, app, (*env)->GetStaticMethodID(env, app, "appVersionString", "()[B"));
    (*env)->CallStaticVoidMethod(env, ui, (*env)->GetStaticMethodID(env, ui, "viewSetText", "(Landroid/view/View;[B)V"), label, version);

    jfloat frame[] = { 16, 16, 288, 40 };
    jfloatArray frameArray = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, frameArray, 0, 4, frame);
    (*env)->CallStaticVoidMethod(env, ui, (*env)->GetStaticMethodID(env, ui, "viewSetFrame", "(Landroid/view/View;[F)V"), label, frameArray);
    (*env)->CallStaticVoidMethod(env, ui, (*env)->GetStaticMethodID(env, ui, "viewgroupInsertChildView", "(Landroid/view/View;Landroid/view/View;I)V"),
                                 root, label, 0);
    return root;
}

/* ----- de.evmevan.presencedetector.PresenceDetectorJNI ----- */

#define PD(name) JNICALL Java_de_evmevan_presencedetector_PresenceDetectorJNI_##name

JNIEXPORT void PD(setLocationForDeviceConnect)(JNIEnv *env, jclass c, jboolean has, jbyteArray provider, jdouble lat, jdouble lon, jint accuracy)
{ logCall(env, "setLocationForDeviceConnect", "zbffi", has, provider, lat, lon, accuracy); }

JNIEXPORT void PD(setLocationForAstroFunction)(JNIEnv *env, jclass c, jboolean has, jbyteArray provider, jdouble lat, jdouble lon, jint accuracy)
{ logCall(env, "setLocationForAstroFunction", "zbffi", has, provider, lat, lon, accuracy); }

JNIEXPORT void PD(setFirmwareImagePathList)(JNIEnv *env, jclass c, jobjectArray paths)
{ logCall(env, "setFirmwareImagePathList", "a", paths); }

JNIEXPORT jobject PD(createMainView)(JNIEnv *env, jclass c, jobject context)
{
    logCall(env, "createMainView", "o", context);
    return buildMainView(env, context);
}

JNIEXPORT jlong PD(createMainController)(JNIEnv *env, jclass c, jboolean offline, jbyteArray uuid, jboolean primary)
{
    logCall(env, "createMainController", "zbz", offline, uuid, primary);
    return (jlong)(size_t)malloc(1);
}

JNIEXPORT void PD(init)(JNIEnv *env, jclass c) { logCall(env, "init", ""); }
JNIEXPORT void PD(onResume)(JNIEnv *env, jclass c) { logCall(env, "onResume", ""); }
JNIEXPORT void PD(onSuspend)(JNIEnv *env, jclass c) { logCall(env, "onSuspend", ""); }

JNIEXPORT jboolean PD(onBackPressed)(JNIEnv *env, jclass c)
{
    logCall(env, "onBackPressed", "");
    return JNI_FALSE;
}

JNIEXPORT jbyteArray PD(i18n)(JNIEnv *env, jclass c, jbyteArray key)
{
    logCall(env, "i18n", "b", key);
    return key;
}

JNIEXPORT void PD(updateBluetoothAvailable)(JNIEnv *env, jclass c, jboolean available)
{ logCall(env, "updateBluetoothAvailable", "z", available); }

JNIEXPORT void PD(updateBluetoothScanPermission)(JNIEnv *env, jclass c, jboolean granted)
{ logCall(env, "updateBluetoothScanPermission", "z", granted); }

JNIEXPORT void PD(updateBluetoothDeviceData)(JNIEnv *env, jclass c, jbyteArray id, jbyteArray name, jbyteArray uuid, jbyteArray data, jint rssi, jint status)
{ logCall(env, "updateBluetoothDeviceData", "bbbbii", id, name, uuid, data, rssi, status); }

JNIEXPORT void PD(removeBluetoothDeviceData)(JNIEnv *env, jclass c, jbyteArray id)
{ logCall(env, "removeBluetoothDeviceData", "b", id); }

JNIEXPORT void PD(bluetoothSCCPData)(JNIEnv *env, jclass c, jbyteArray sccp)
{ logCall(env, "bluetoothSCCPData", "b", sccp); }

JNIEXPORT void PD(bluetoothIdentifyProgress)(JNIEnv *env, jclass c, jbyteArray id, jint percent)
{ logCall(env, "bluetoothIdentifyProgress", "bi", id, percent); }

JNIEXPORT void PD(bluetoothIdentifyDeviceResult)(JNIEnv *env, jclass c, jbyteArray id, jboolean ok, jbyteArray dvid)
{ logCall(env, "bluetoothIdentifyDeviceResult", "bzb", id, ok, dvid); }

JNIEXPORT void PD(bluetoothConnectionProgress)(JNIEnv *env, jclass c, jbyteArray id, jint percent)
{ logCall(env, "bluetoothConnectionProgress", "bi", id, percent); }

JNIEXPORT void PD(bluetoothConnectionResult)(JNIEnv *env, jclass c, jbyteArray id, jboolean ok, jbyteArray err)
{ logCall(env, "bluetoothConnectionResult", "bzb", id, ok, err); }

JNIEXPORT void PD(bluetoothConnectionDisconnected)(JNIEnv *env, jclass c, jbyteArray id, jbyteArray err)
{ logCall(env, "bluetoothConnectionDisconnected", "bb", id, err); }

JNIEXPORT void PD(firmwareUpdateReportError)(JNIEnv *env, jclass c, jbyteArray source, jbyteArray err)
{ logCall(env, "firmwareUpdateReportError", "bb", source, err); }

JNIEXPORT void PD(firmwareUpdateProgress)(JNIEnv *env, jclass c, jfloat progress)
{ logCall(env, "firmwareUpdateProgress", "f", (double)progress); }

JNIEXPORT void PD(firmwareUpdateUploadComplete)(JNIEnv *env, jclass c) { logCall(env, "firmwareUpdateUploadComplete", ""); }

/* ----- com.eltator.pyramidui.PyramidUIJNI ----- */

#define UI(name) JNICALL Java_com_eltator_pyramidui_PyramidUIJNI_##name

JNIEXPORT jlong UI(createContext)(JNIEnv *env, jclass c)
{
    logCall(env, "createContext", "");
    return (jlong)(size_t)malloc(1);
}

JNIEXPORT jobject UI(createMainView)(JNIEnv *env, jclass c, jobject context, jlong ctx)
{
    logCall(env, "createMainView", "oj", context, ctx);
    return buildMainView(env, context);
}

JNIEXPORT void UI(destroyContext)(JNIEnv *env, jclass c, jlong ctx)
{
    logCall(env, "destroyContext", "j", ctx);
    free((void *)(size_t)ctx);
}

JNIEXPORT void UI(nativeInit)(JNIEnv *env, jclass c) { logCall(env, "nativeInit", ""); }

JNIEXPORT void UI(texteditTextChanged)(JNIEnv *env, jclass c, jobject view, jbyteArray text)
{ logCall(env, "texteditTextChanged", "vb", view, text); }

JNIEXPORT void UI(keyboardChanged)(JNIEnv *env, jclass c, jboolean shown, jfloat height)
{ logCall(env, "keyboardChanged", "zf", shown, (double)height); }

JNIEXPORT void UI(texteditFocusChanged)(JNIEnv *env, jclass c, jlong obj, jboolean focused)
{ logCall(env, "texteditFocusChanged", "jz", obj, focused); }

JNIEXPORT void UI(appAsyncOp)(JNIEnv *env, jclass c, jlong ctx) { logCall(env, "appAsyncOp", "j", ctx); }

JNIEXPORT void UI(valueSetToString)(JNIEnv *env, jclass c, jlong value, jbyteArray text)
{ logCall(env, "valueSetToString", "jb", value, text); }

JNIEXPORT void UI(valueSetToFloat)(JNIEnv *env, jclass c, jlong value, jfloat f)
{ logCall(env, "valueSetToFloat", "jf", value, (double)f); }

JNIEXPORT void UI(valueSetToInt32)(JNIEnv *env, jclass c, jlong value, jint i)
{ logCall(env, "valueSetToInt32", "ji", value, i); }

JNIEXPORT void UI(showMessageBoxResult)(JNIEnv *env, jclass c, jlong data, jint id)
{ logCall(env, "showMessageBoxResult", "ji", data, id); }

JNIEXPORT void UI(showGetTextDialogResult)(JNIEnv *env, jclass c, jlong data, jint id, jbyteArray text)
{ logCall(env, "showGetTextDialogResult", "jib", data, id, text); }

JNIEXPORT void UI(viewgroupLayoutChildren)(JNIEnv *env, jclass c, jobject view)
{ logCall(env, "viewgroupLayoutChildren", "v", view); }

JNIEXPORT void UI(viewSingleTouchEvent)(JNIEnv *env, jclass c, jobject view, jint action, jfloat x, jfloat y)
{ logCall(env, "viewSingleTouchEvent", "viff", view, action, (double)x, (double)y); }

JNIEXPORT void UI(viewMultiTouchEvent)(JNIEnv *env, jclass c, jobject view, jint action, jint pointer, jfloat x, jfloat y, jint count)
{ logCall(env, "viewMultiTouchEvent", "viiffi", view, action, pointer, (double)x, (double)y, count); }

JNIEXPORT void UI(scrollViewBeginDragging)(JNIEnv *env, jclass c, jlong ctx) { logCall(env, "scrollViewBeginDragging", "j", ctx); }
JNIEXPORT void UI(scrollViewDidScroll)(JNIEnv *env, jclass c, jlong ctx) { logCall(env, "scrollViewDidScroll", "j", ctx); }

JNIEXPORT void UI(glviewCall)(JNIEnv *env, jclass c, jobject view, jint command, jfloat x, jfloat y)
{ logCall(env, "glviewCall", "viff", view, command, (double)x, (double)y); }

JNIEXPORT void UI(glviewCustomCall)(JNIEnv *env, jclass c, jlong ctx) { logCall(env, "glviewCustomCall", "j", ctx); }

JNIEXPORT void UI(buttonDown)(JNIEnv *env, jclass c, jlong obj) { logCall(env, "buttonDown", "j", obj); }
JNIEXPORT void UI(buttonUp)(JNIEnv *env, jclass c, jlong obj) { logCall(env, "buttonUp", "j", obj); }
JNIEXPORT void UI(buttonCancel)(JNIEnv *env, jclass c, jlong obj) { logCall(env, "buttonCancel", "j", obj); }

JNIEXPORT void UI(tableViewCellHandleTransform)(JNIEnv *env, jclass c, jlong ctx, jfloat fraction)
{ logCall(env, "tableViewCellHandleTransform", "jf", ctx, (double)fraction); }

JNIEXPORT void UI(tableViewCellEndTransform)(JNIEnv *env, jclass c, jlong ctx) { logCall(env, "tableViewCellEndTransform", "j", ctx); }

JNIEXPORT void UI(switchCheckedChanged)(JNIEnv *env, jclass c, jobject view, jboolean checked)
{ logCall(env, "switchCheckedChanged", "vz", view, checked); }

JNIEXPORT void UI(sliderValueChanged)(JNIEnv *env, jclass c, jlong ctx, jfloat value)
{ logCall(env, "sliderValueChanged", "jf", ctx, (double)value); }

JNIEXPORT void UI(timepickerValueChanged)(JNIEnv *env, jclass c, jlong ctx, jlong seconds)
{ logCall(env, "timepickerValueChanged", "jj", ctx, seconds); }

JNIEXPORT void UI(timerFunc)(JNIEnv *env, jclass c, jlong ctx) { logCall(env, "timerFunc", "j", ctx); }

JNIEXPORT void UI(onPaint)(JNIEnv *env, jclass c, jlong callback, jobject paintContext)
{ logCall(env, "onPaint", "jo", callback, paintContext); }

JNIEXPORT void UI(animStopped)(JNIEnv *env, jclass c, jboolean succeeded, jint id, jlong ctx)
{ logCall(env, "animStopped", "zij", succeeded, id, ctx); }
