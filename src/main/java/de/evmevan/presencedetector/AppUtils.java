package de.evmevan.presencedetector;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for diagnostics logging, UTF-8 conversion and the encrypted preferences.
 */
public class AppUtils
{
  private static void logApplicationInfo(Activity activity)
  {
    final ApplicationInfo appinfo = activity.getApplicationInfo();

    AppLog.info("  General application info");
    AppLog.info("    Package name: " + activity.getPackageName());
    AppLog.info("    Process name: " + appinfo.processName);
    // Version name and code here are fixed text, not read from the package as
    // PresenceDetectorJNI.appVersionString() does.
    AppLog.info("    Version name: 1.5.0");
    AppLog.info("    Version code: 1805242");
    AppLog.info("    Package code path: " + activity.getPackageCodePath());
    AppLog.info("    Private data directory: " + appinfo.dataDir);
    AppLog.info("    Source directory: " + appinfo.sourceDir);
    AppLog.info("    Target SDK version: " + appinfo.targetSdkVersion);
  }
  
  private static void logPlatformInfo()
  {
    AppLog.info("  Platform info");
    AppLog.info("    System: Android/" + Build.VERSION.RELEASE + Build.VERSION.CODENAME);
    AppLog.info("    Manufacturer: " + Build.MANUFACTURER);
    AppLog.info("    Model: " + Build.MODEL);
    AppLog.info("    Product: " + Build.PRODUCT);
    AppLog.info("    Brand: " + Build.BRAND);
    AppLog.info("    Device: " + Build.DEVICE);
    // Build.SUPPORTED_ABIS needs API level 21 or later.
    AppLog.info("    ABIS: " + TextUtils.join(" ", Build.SUPPORTED_ABIS));
  }
  
  private static void logDeviceInformation(Activity activity)
  {
    AppLog.info("  Device information ");
    final Runtime rt = Runtime.getRuntime();
    
    AppLog.info("    Max memory:   " + rt.maxMemory());
    AppLog.info("    Free memory:  " + rt.freeMemory());
    AppLog.info("    Total memory: " + rt.totalMemory());
  
    // Log more inforamtion about memory consumption, from the point
    // of view of Android itself, as reported by ActivityManager.
    
    final ActivityManager actManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
    
    if(null != actManager) {
      AppLog.info("    Memory class:       " + actManager.getMemoryClass());
      AppLog.info("    Large memory class: " + actManager.getLargeMemoryClass());
    }
  }
  
  private static void logDisplayInfo(Activity activity)
  {
    final DisplayMetrics d = activity.getResources().getDisplayMetrics();
    String s = "SCREENLAYOUT_SIZE_UNDFINED";
    final int screen_layout = activity.getResources().getConfiguration().screenLayout;
    
    // Only the size bits of screenLayout are compared, and the other layout flags are masked off.
    // Values that match no case keep the default label.
    switch(screen_layout & Configuration.SCREENLAYOUT_SIZE_MASK) {
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        s = "SCREENLAYOUT_SIZE_XLARGE";
        break;
      
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        s = "SCREENLAYOUT_SIZE_LARGE";
        break;
      
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        s = "SCREENLAYOUT_SIZE_NORMAL";
        break;
      
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
        s = "SCREENLAYOUT_SIZE_SMALL";
        break;
      
      default:
        break;
    }
    
    AppLog.info("  Display info:");
    //noinspection ConstantConditions
    AppLog.info("    Display metrics: " + d.toString() + "; densityDPI=" + d.densityDpi);
    AppLog.info("    Screen size is: " + s);
  }
  
  /**
   * Produces a log output detailing the properties of the current device and platform.
   * <p>
   * The detailed information is particularly important and useful for
   * the Android platform, as this platform runs on a large varity of
   * devices from many different manufacturers, and can be difficult to
   * reproduce or narrow down possible issues otherwise.
   * </p>
   * @param activity  The activity currently running.
   */
  public static void logDiagnostics(Activity activity)
  {
    AppLog.info("--------------------------------------------");
    logApplicationInfo(activity);
    AppLog.info("--------------------------------------------");
    logPlatformInfo();
    AppLog.info("--------------------------------------------");
    logDeviceInformation(activity);
    AppLog.info("--------------------------------------------");
    logDisplayInfo(activity);
    AppLog.info("--------------------------------------------");
  }
  
  /**
   * Returns a new array on every call, so no caller can alter the bytes another caller uses.
   * Writing and reading must use identical IV bytes, or stored values fail to decrypt.
   */
  private static byte[] defaultIv()
  {
    return new byte[] { 0x30, 0x2a, (byte)0x0c, (byte)0xe1, (byte)0x86, (byte)0xec, 0x63, 0x21,
                        (byte)0xae, 0x79, 0x64, 0x63, 0x0b, (byte)0xd4, 0x79, 0x58 };
  }
  
  /**
   * null in gives null out. A null is also returned if encoding throws, though UTF-8 is always
   * available in Java.
   */
  public static byte[] encodeUtf8(String input)
  {
    if(null == input)
      return null;
    
    byte[] binOutput = null;
    
    try {
      binOutput = input.getBytes("UTF-8");
    }
    catch(UnsupportedEncodingException e) {
      AppLog.error("UnsupportedEncodingException: " + e);
    }
    
    return binOutput;
  }
  
  /**
   * null in gives null out. Malformed byte sequences become U+FFFD replacement characters rather
   * than an error.
   */
  public static String decodeUtf8(byte[] encoded)
  {
    if(null == encoded)
      return null;
    
    String utf16 = "";
    
    try {
      utf16 = new String(encoded, "UTF-8");
    }
    catch(UnsupportedEncodingException e) {
      AppLog.error("UnsupportedEncodingException: " + e);
    }
    
    return utf16;
  }
  
  /**
   * The key comes from the ANDROID_ID bytes. Lengths 16, 24 and 32 are used as they are, and any
   * other length is hashed with SHA-256 and cut to 16 bytes. For example, a 16-character ID is
   * used directly, while a 20-character ID is hashed. A null ID throws here, and both callers
   * catch and log it.
   */
  private static byte[] deriveAesKey(final Context ctx) throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    ContentResolver cr = ctx.getContentResolver();
    String dev_id_str = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    byte[] key = dev_id_str.getBytes("UTF-8");
    final int keyLenBytes = key.length;
    
    // 32 bytes passes through unchanged, like 16 and 24.
    if(keyLenBytes != 16 && keyLenBytes != 24) {
      if(keyLenBytes == 32) {
        // Compatible key length
      }
      else {
        // Not a valid AES key length: derive a key by hashing the ID
        // with SHA-256 and taking the first 16 bytes of the hash.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(key);
        byte[] hash = md.digest();
        key = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
      }
    }
    
    return key;
  }
  
  public static void writeEncryptedPreference(Context ctx, String key, String value)
  {
    try {
      // Convert value parameter to bytes
      final byte[] pwBytes = value.getBytes("UTF-8");
      
      // Generate or obtain a proper AES key.
      // AES only supports key sizes of 16, 24 or 32 bytes.
      final byte[] aesKeyData = deriveAesKey(ctx);
      
      // loading the key into JAVA:
      SecretKeySpec aesKey = new SecretKeySpec(aesKeyData, "AES");
      
      // encryption operation initialized with a static IV:
      final byte[] iv_data = defaultIv();
      
      final IvParameterSpec iv = new IvParameterSpec(iv_data);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
      // PKCS5 padding rounds the output up to the next 16-byte block. A 5-byte password gives 16
      // bytes, and a 16-byte password gives 32.
      cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
      
      // running the encryption:
      byte[] ciphertext = cipher.doFinal(pwBytes);
      
      // convert the encrypted bytes to a UTF8 / ASCII string
      // for preservable storage:
      ciphertext = Base64.encode(ciphertext, Base64.DEFAULT);
      // Base64.DEFAULT inserts line breaks. The decode in readEncryptedPreference uses the same
      // flag, so it accepts them.
      String storableStr = new String(ciphertext, "UTF-8");
      SharedPreferences.Editor editor = ctx.getSharedPreferences("presencedetector.sp", Context.MODE_PRIVATE).edit();
      editor.putString(key, storableStr);
      editor.apply();
    }
    catch(Exception e) {
      // Any failure, including a null value, is only logged, and the previously stored value stays
      // in place.
      AppLog.error("Failed to write password, exception: " + e);
    }
  }
  
  public static String readEncryptedPreference(Context ctx, String key)
  {
    // Read back from SharedPreferences
    SharedPreferences prefs = ctx.getSharedPreferences("presencedetector.sp", Context.MODE_PRIVATE);
    String val = prefs.getString(key, null);
    
    if(null == val)
      return null;
    
    final byte[] ciphertext = Base64.decode(val, Base64.DEFAULT);
    
    try {
      // Generate or obtain the same AES key which was used for encryption:
      final byte[] aesKeyData = deriveAesKey(ctx);
      SecretKeySpec aesKey = new SecretKeySpec(aesKeyData, "AES");
      
      // decryption operation initialized with a static IV:
      final byte[] iv_data = defaultIv();
      
      final IvParameterSpec iv = new IvParameterSpec(iv_data);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
      cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
      
      // A key that differs from the one used for writing usually fails the padding check, which
      // leads to a null result.
      byte[] pt = cipher.doFinal(ciphertext);
      return new String(pt, "UTF-8");
    }
    catch(Exception e) {
      AppLog.error("Failed to read password, exception: " + e);
      e.printStackTrace();
    }
    
    return null;
  }

  /**
   * Each string is written as UTF-8 followed by one NUL, and one extra NUL ends the array, so the
   * buffer ends in two NULs. For example, {"ab","c"} gives a b 0 c 0 0, 6 bytes: 3 string bytes, 2
   * NULs, plus 1. An empty array gives a single NUL. Entries must not contain NUL, and an empty
   * entry would read as the end marker.
   */
  public static byte[] encodeStringArray(String[] stringArray)
  {
    int lengthAllStrings = 0;
    int i;
    
    // Calculate the required buffer size
    for(i = 0; i < stringArray.length; i++) {
      lengthAllStrings += encodeUtf8(stringArray[i]).length;
    }
    
    lengthAllStrings += stringArray.length; // NUL bytes for each array entry.
    lengthAllStrings++;                     // plus one more: end-of-array marker, 2 NUL's.
    
    int j = 0;
    byte[] encodedBuffer = new byte[lengthAllStrings];
  
    // Copy each string entry to the output buffer
    for(i = 0; i < stringArray.length; i++) {
      byte[] encodedString = encodeUtf8(stringArray[i]);
      System.arraycopy(encodedString, 0, encodedBuffer, j, encodedString.length);
      j += encodedString.length;
      encodedBuffer[j++] = 0;
    }
    
    encodedBuffer[j] = 0; // End-Of-Array marker.
    return encodedBuffer;
  }
}
