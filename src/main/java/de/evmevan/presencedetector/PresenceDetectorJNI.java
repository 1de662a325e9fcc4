/*
 * Connects native code with Android services. The native methods are implemented outside Java. The
 * static Java methods take and return UTF-8 byte arrays, convert them with AppUtils, and hand the
 * work to SharedPreferences, assets, package info, locale formatting or the MainActivity instance.
 * Most Java methods reach the activity through MainActivity.getInstance() or MainActivity.context,
 * so it must exist before they are called. Only identifyDevice, sendFrameWithoutResponse,
 * connectToBluetoothDevice and disconnectBluetoothDevice check for a null instance. Settings and
 * passwords share the "presencedetector.sp" preferences file with AppUtils.
 */
package de.evmevan.presencedetector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class PresenceDetectorJNI
{
  public static native void setLocationForDeviceConnect(boolean hasLocation, byte[] provider, double latitude,
                                                        double longitude, int accuracy);

  public static native void setLocationForAstroFunction(boolean hasLocation, byte[] provider, double latitude, double longitude, int accuracy);
  
  public static native void setFirmwareImagePathList(byte[][] filepaths);
  
  public static void storeSettingsValue(byte[] key, byte[] value)
  {
    final String s_key = AppUtils.decodeUtf8(key);
    SharedPreferences.Editor editor = MainActivity.getInstance().getSharedPreferences("presencedetector.sp", Context.MODE_PRIVATE).edit();
    
    // A null value deletes the key instead of storing an empty entry. apply() commits the edit
    // asynchronously.
    if(null != value)
      editor.putString(s_key, AppUtils.decodeUtf8(value));
    else
      editor.remove(s_key);
    
    editor.apply();
  }
  
  public static byte[] readSettingsValue(byte[] key)
  {
    final String s_key = AppUtils.decodeUtf8(key);
    SharedPreferences prefs = MainActivity.getInstance().getSharedPreferences("presencedetector.sp", Context.MODE_PRIVATE);
    // A missing key gives a null default, and encodeUtf8 passes null through, so the caller gets
    // null rather than an empty array.
    return AppUtils.encodeUtf8(prefs.getString(s_key, null));
  }
  
  public static void storePassword(byte[] key, byte[] pw)
  {
    final String s_key = AppUtils.decodeUtf8(key);
    // If pw is null, s_pw is null and writeEncryptedPreference fails on value.getBytes. Its catch
    // block logs the error and nothing is stored.
    final String s_pw = AppUtils.decodeUtf8(pw);
    AppUtils.writeEncryptedPreference(MainActivity.getInstance(), s_key, s_pw);
  }
  
  public static byte[] readPassword(byte[] key)
  {
    final String s_key = AppUtils.decodeUtf8(key);
    // Null when the key was never stored or decryption throws. readEncryptedPreference logs the
    // failure in that case.
    String s_pw = AppUtils.readEncryptedPreference(MainActivity.getInstance(), s_key);
    return AppUtils.encodeUtf8(s_pw);
  }
  
  public static byte[] loadAssetsFile(byte[] filename, int maxBytesToLoad)
  {
    String s_filename = AppUtils.decodeUtf8(filename);
    byte[] data = null;
    
    try {
      AssetManager am = MainActivity.getInstance().getAssets();
      InputStream is = am.open(s_filename);
      int fileSize = is.available();
      int bytesToRead;
      
      // A negative maxBytesToLoad means no limit. For example, fileSize 1000 with maxBytesToLoad
      // 256 reads 256 bytes, while fileSize 100 with the same limit reads all 100.
      if((maxBytesToLoad < 0) || (fileSize <= maxBytesToLoad))
        bytesToRead = fileSize;
      else
        bytesToRead = maxBytesToLoad;
      
      data = new byte[bytesToRead];
      // The buffer must be filled by this single read call. A short count is logged and turns the
      // result into null.
      int bytesRead = is.read(data);
      is.close();
      
      if(bytesRead != data.length) {
        AppLog.error("Expected " + data.length + " bytes, but read " + bytesRead + " bytes for file " + s_filename);
        return null;
      }
    }
    catch(IOException e) {
      AppLog.error("Failed to load file " + s_filename + ", IOException: " + e);
    }
    
    return data;
  }
  
  public static byte[] appVersionString()
  {
    Context appContext = MainActivity.context.getApplicationContext();
    
    try {
      // GetPackageInfo(): get version info of the APK of this application
      PackageInfo pi = appContext.getPackageManager().getPackageInfo(
        // APK package name
        appContext.getPackageName(),
          
        // flags:
        0
      );
      
      // The result has the form versionName-versionCode, for example "2.1-42". A lookup failure
      // falls through to "(unknown)".
      return AppUtils.encodeUtf8(pi.versionName + "-" + pi.versionCode);
    }
    catch(PackageManager.NameNotFoundException e) {
      AppLog.error("Internal error: Can not get package info: " + e);
    }
  
    return AppUtils.encodeUtf8("(unknown)");
  }
  
  public static native View createMainView(Context context);
  public static native long createMainController(boolean offline, byte[] uuid, boolean isPrimary);
  public static native void init();
  public static native void onResume();
  public static native void onSuspend();
  public static native boolean onBackPressed();
  public static native byte[] i18n(byte[] key);
  
  // String convenience version:
  public static String i18n(String key) {
    // The native lookup may return null. decodeUtf8 keeps it null and it becomes "" below, so
    // callers always get a non-null String.
    final byte[] keyBytes = AppUtils.encodeUtf8(key);
    String text = AppUtils.decodeUtf8(i18n(keyBytes));
    
    if(null == text)
      text = "";
    
    return text;
  }
  
  public static void setMinLogLevel(int level)
  {
    // AppLog writes a message only when its level is at least this value. For example, 3
    // (LOG_WARN) suppresses debug and info output but keeps warnings and errors.
    AppLog.logLevel = level;
  }
  
  public static native void updateBluetoothAvailable(boolean permissionGranted);
  public static native void updateBluetoothScanPermission(boolean locationPermissionsGranted);
  
  public static native void updateBluetoothDeviceData(
    byte[] identifier,
    byte[] name,
    byte[] serviceUUID,
    byte[] serviceData,
    int rssiDB,
    int status);
  
  public static native void removeBluetoothDeviceData(byte[] identifier);
  
  // device UUID: the Android ID of this device, UTF-8 encoded.
  public static byte[] deviceUUID()
  {
    final ContentResolver cr = MainActivity.context.getContentResolver();
    // This is the same Android ID that AppUtils.deriveAesKey turns into the password encryption
    // key.
    final String dev_id_str = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    return AppUtils.encodeUtf8(dev_id_str);
  }
  
  public static native void bluetoothSCCPData(byte[] sccp);
  public static native void bluetoothIdentifyProgress(byte[] identifier, int percent);
  public static native void bluetoothIdentifyDeviceResult(byte[] identifier, boolean success, byte[] dvid);
  
  public static int identifyDevice(byte[] address, byte[] challenge, int challengeOffset, int challengeLen)
  {
    // The result is the int 1 or 0 instead of a boolean. A missing activity or a null address
    // yields 0 without calling the activity.
    if(null == MainActivity.getInstance()) {
      AppLog.error("identifyDevice(): null activity");
      return 0;
    }
    
    if(null == address) {
      AppLog.error("identifyDevice(): null address");
      return 0;
    }
    
    final String address_str = AppUtils.decodeUtf8(address);
    // The challenge array, offset and length go to the activity unchanged. Which bytes are used is
    // decided there.
    return (MainActivity.getInstance().identifyDevice(address_str, challenge, challengeOffset, challengeLen)) ? 1 : 0;
  }
  
  public static native void bluetoothConnectionProgress(byte[] identifier, int percent);
  public static native void bluetoothConnectionResult(byte[] identifier, boolean success, byte[] errMsg);
  public static native void bluetoothConnectionDisconnected(byte[] identifier, byte[] errMsg);
  
  public static int sendFrameWithoutResponse(byte[] data, int off, int len)
  {
    if(null == MainActivity.getInstance()) {
      AppLog.error("sendFrameWithoutResponse(): null activity");
      return 0;
    }
    
    // The boolean from the activity is mapped to 1 for true and 0 for false, the same convention
    // identifyDevice uses.
    return (MainActivity.getInstance().sendFrameWithoutResponse(data, off, len)) ? 1 : 0;
  }
  
  public static boolean connectToBluetoothDevice(byte[] address)
  {
    // Returns false without connecting when no activity instance exists.
    if(null == MainActivity.getInstance()) {
      AppLog.error("connectToBluetoothDevice(): null activity");
      return false;
    }
    
    final String address_str = AppUtils.decodeUtf8(address);
    return MainActivity.getInstance().connectToBluetoothDevice(address_str);
  }
  
  public static void disconnectBluetoothDevice()
  {
    // Without an activity there is nothing to disconnect, so the call only logs and returns.
    if(null == MainActivity.getInstance()) {
      AppLog.error("disconnectBluetoothDevice(): null activity");
      return;
    }
    
    MainActivity.getInstance().disconnectBluetoothDevice();
  }
  
  public static native void firmwareUpdateReportError(byte[] source, byte[] errMsg);
  public static native void firmwareUpdateProgress(float progress);
  public static native void firmwareUpdateUploadComplete();
  
  public static void startFirmwareUpdate(byte[] filepath)
  {
    String filePathStr = AppUtils.decodeUtf8(filepath);
    // The activity instance is not checked here, so this must only be called while it exists.
    MainActivity.getInstance().startFirmwareUpdate(filePathStr);
  }
  
  public static void abortFirmwareUpdate()
  {
    MainActivity.getInstance().abortFirmwareUpdate();
  }
  
  public static void requestLocationForDeviceConnect()
  {
    MainActivity.getInstance().requestLocationForDeviceConnect();
  }
  
  public static void requestLocationForAstroFunction()
  {
    MainActivity.getInstance().requestLocationForAstroFunction();
  }
  
  public static byte[] formatCurrency(int amount)
  {
    // INT values are given in terms of SMALLEST currency units, with a factor
    // of 100 to one major unit.
    
    NumberFormat formatter = NumberFormat.getCurrencyInstance();
    // amount is in hundredths of the major unit. For example, 1999 becomes 19.99 and is formatted
    // with the default locale's currency, such as "$19.99" in a US locale.
    String text = formatter.format(amount / 100.0);
    return AppUtils.encodeUtf8(text);
  }
  
  public static int getMonetaryDecimalSeparator()
  {
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    // The separator char is returned as its numeric code. For example, '.' gives 46 and ',' gives
    // 44, depending on the default locale.
    return symbols.getMonetaryDecimalSeparator();
  }
  
  public static byte[] getCurrencySymbol()
  {
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    String currency = symbols.getCurrencySymbol();
    return AppUtils.encodeUtf8(currency);
  }
  
  public static byte[] formatDateLocalized(int year, int month, int day)
  {
    // Callers pass a 1-based month, but GregorianCalendar counts months from 0. For example, month
    // 3 (March) is passed as 2.
    final GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);
    final Date d = new Date(calendar.getTimeInMillis());
    // Android's DateFormat picks the short date pattern from the user's settings for this context,
    // so the same date may render as 3/14/2024 or 14.03.2024.
    final java.text.DateFormat fmt = DateFormat.getDateFormat(MainActivity.context);
    String ret = fmt.format(d);
    
    return AppUtils.encodeUtf8(ret);
  }
}
