/*
 * Robolectric tests start MainActivity and drive its lifecycle, settings, locale formatting and
 * location requests. They check what reached the native core by reading the lines logged under the
 * "native" tag. ShadowLog is shared between steps, so some tests clear it before a check that
 * older lines could satisfy.
 */
package de.evmevan.presencedetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltator.pyramidui.PyramidUI;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  /**
   * Joins every message logged under the tag, each followed by a newline, so callers can search
   * for whole-line endings.
   */
  public static String log(String tag)
  {
    StringBuilder log = new StringBuilder();
    for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
      log.append(item.msg).append('\n');
    return log.toString();
  }
  
  /** Asserts that the native core's stand-in logged each of these calls. */
  public static void assertLogged(String... lines)
  {
    final String log = log("native");
    // Each expected text must end some logged message, because the search includes the newline;
    // order between lines is not checked.
    for(String line : lines)
      assertTrue(line + " not in\n" + log, log.contains(line + "\n"));
  }
  
  /**
   * Shorthand for the UTF-8 byte arrays that the PresenceDetectorJNI settings calls take and
   * return.
   */
  public static byte[] b(String s)
  {
    return AppUtils.encodeUtf8(s);
  }
  
  @Test
  public void startShowsTheCoresMainView() throws Exception
  {
    final Application app = RuntimeEnvironment.getApplication();
    // An empty file under firmware in the files directory is enough to appear in the
    // setFirmwareImagePathList call checked below.
    final File image = new File(app.getFilesDir(), "firmware/pd-2.1.img");
    image.getParentFile().mkdirs();
    new FileOutputStream(image).close();
    
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ViewGroup root = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    // The first child of the content view holds the version text.
    assertEquals("1.5.0-1805242", ((TextView)root.getChildAt(0)).getText().toString());
    assertNotNull(PyramidUI.getInstance(activity));
    assertLogged("createMainController(false, null, true)", "setFirmwareImagePathList([" + image.getPath() + "])",
                 "updateBluetoothAvailable(false)", "updateBluetoothScanPermission(false)");
    // Starting the activity requests fine location; the first requested permission is checked.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }
  
  @Test
  public void lifecycleReachesTheCoreAndBackAsksItFirst()
  {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.pause();
    // Keyboard polling, every 500 ms while resumed, stops with the pause.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    assertLogged("onSuspend()");
    // Setup already logged onResume(), so the log is cleared to prove the resume call itself
    // reached the core.
    ShadowLog.clear();
    controller.resume();
    assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    assertLogged("onResume()");
    
    controller.get().onBackPressed();
    assertLogged("onBackPressed()");
    assertTrue(controller.get().isFinishing());
  }
  
  @Test
  public void settingsAreStoredAndRemoved()
  {
    Robolectric.buildActivity(MainActivity.class).setup();
    PresenceDetectorJNI.storeSettingsValue(b("mode"), b("astro"));
    assertEquals("astro", AppUtils.decodeUtf8(PresenceDetectorJNI.readSettingsValue(b("mode"))));
    // Storing null removes the key, so the next read returns null.
    PresenceDetectorJNI.storeSettingsValue(b("mode"), null);
    assertNull(PresenceDetectorJNI.readSettingsValue(b("mode")));
  }
  
  @Test
  @Config(qualifiers = "de-rDE")
  public void formatsAndTextFollowTheLocale()
  {
    Robolectric.buildActivity(MainActivity.class).setup();
    // 1999 minor units format as 19,99 with the euro sign; only the two ends are checked because
    // the separator between them may vary.
    final String price = AppUtils.decodeUtf8(PresenceDetectorJNI.formatCurrency(1999));
    assertTrue(price, price.startsWith("19,99") && price.endsWith("\u20ac"));
    assertEquals(',', PresenceDetectorJNI.getMonetaryDecimalSeparator());
    assertEquals("\u20ac", AppUtils.decodeUtf8(PresenceDetectorJNI.getCurrencySymbol()));
    // Arguments are year, month and day; 7 March 2024 gives the short German form 07.03.24.
    assertEquals("07.03.24", AppUtils.decodeUtf8(PresenceDetectorJNI.formatDateLocalized(2024, 3, 7)));
    // A key with no translation comes back unchanged.
    assertEquals("menu.title", PresenceDetectorJNI.i18n("menu.title"));
    // Each string is written followed by a 0 byte, and one more 0 ends the list: "ab" then "c"
    // give a b 0 c 0 0.
    assertArrayEquals(new byte[] { 'a', 'b', 0, 'c', 0, 0 }, AppUtils.encodeStringArray(new String[] { "ab", "c" }));
  }
  
  @Test
  public void locationAnswersTheRequestThatAskedForIt()
  {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    PresenceDetectorJNI.requestLocationForDeviceConnect();
    // Fine location is not granted yet, so the request is answered at once with false, no provider
    // and zeros.
    assertLogged("setLocationForDeviceConnect(false, null, 0, 0, 0)");
    
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    final LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
    final Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(52.5);
    location.setLongitude(13.25);
    location.setAccuracy(8);
    location.setTime(1000);
    
    // Without a last known location, one update answers.
    PresenceDetectorJNI.requestLocationForAstroFunction();
    shadowOf(lm).simulateLocation(location);
    // Idling the main looper runs the update callback queued by the simulated location.
    shadowOf(Looper.getMainLooper()).idle();
    assertLogged("setLocationForAstroFunction(true, gps, 52.5, 13.25, 8)");
    
    // The newest last known location answers at once.
    final Location older = new Location(LocationManager.NETWORK_PROVIDER);
    older.setTime(500);
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, older);
    PresenceDetectorJNI.requestLocationForDeviceConnect();
    // The gps fix delivered above (time 1000) is newer than the network fix (time 500), so its
    // values answer the request.
    assertLogged("setLocationForDeviceConnect(true, gps, 52.5, 13.25, 8)");
    
    for(String provider : lm.getAllProviders())
      shadowOf(lm).setProviderEnabled(provider, false);
    
    // Clearing ensures the false answer checked below comes from this request, with every provider
    // disabled.
    ShadowLog.clear();
    PresenceDetectorJNI.requestLocationForAstroFunction();
    assertLogged("setLocationForAstroFunction(false, null, 0, 0, 0)");
  }
}
