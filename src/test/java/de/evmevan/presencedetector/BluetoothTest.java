/*
 * Tests the presence detector's Bluetooth LE handling through PresenceDetectorJNI, with
 * Robolectric's Bluetooth shadows playing the remote detector: scanning, connecting, frame
 * exchange, identification and firmware upload. Each test starts with the adapter enabled and
 * MainActivity resumed. The connection tests call connect(), which asks the app to connect and
 * then has the shadow GATT answer with a service. Results are checked as callback strings in the
 * native log.
 */
package de.evmevan.presencedetector;

import static de.evmevan.presencedetector.MainActivityTest.assertLogged;
import static de.evmevan.presencedetector.MainActivityTest.b;
import static de.evmevan.presencedetector.MainActivityTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Robolectric's Bluetooth shadows stand in for the presence detector. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
  private static final String ADDRESS = "00:11:22:33:44:55";
  
  private BluetoothAdapter adapter;
  private ActivityController<MainActivity> controller;
  /**
   * Set by detectorAnswers() so tests can push notifications to the app through it.
   */
  private BluetoothGattCharacteristic receiveChannel;
  
  @Before
  public void startWithBluetoothOn()
  {
    adapter = ((BluetoothManager)RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // The adapter is enabled before the activity is built, so MainActivity starts with Bluetooth
    // on.
    shadowOf(adapter).setEnabled(true);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }
  
  /** The detector answers the app's connection: it connects and offers a frame and a receive channel. */
  private BluetoothGatt detectorAnswers()
  {
    // Takes the first GATT the app opened to this device, so the app must already have started a
    // connection or identification.
    final BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0));
    // The detector offers a readable characteristic, a writable one for frames, and a notify
    // channel for replies.
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
      BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
    receiveChannel = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    // The notify channel gets the standard Client Characteristic Configuration descriptor, which
    // is where notifications are switched on.
    receiveChannel.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
    service.addCharacteristic(receiveChannel);
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).allowCharacteristicNotification(receiveChannel);
    // Reporting the connection starts the app's service discovery and channel setup.
    shadowOf(gatt).notifyConnection(ADDRESS);
    return gatt;
  }
  
  private BluetoothGatt connect()
  {
    assertTrue(PresenceDetectorJNI.connectToBluetoothDevice(b(ADDRESS)));
    return detectorAnswers();
  }
  
  @Test
  public void scanReportsDevicesWhileResumedWithPermission() throws Exception
  {
    // Nothing is scanning before the location permission is granted.
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    controller.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                                new int[] { PackageManager.PERMISSION_GRANTED });
    
    // Advertisement: name "PD1", service 0x180d with data "ab".
    final byte[] advertisement = { 4, 0x09, 'P', 'D', '1', 3, 0x03, 0x0d, 0x18, 5, 0x16, 0x0d, 0x18, 'a', 'b' };
    // parseFromBytes is not part of the public SDK, so it is called through reflection.
    final ScanRecord record = (ScanRecord)ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, advertisement);
    for(ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
      callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(ADDRESS), record, -60, 0));
    
    // Pausing stops the scan and removes the device the scan reported.
    controller.pause();
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    assertLogged("updateBluetoothScanPermission(true)",
                 "updateBluetoothDeviceData(" + ADDRESS + ", PD1, 0000180d-0000-1000-8000-00805f9b34fb, ab, -60, 1)",
                 "removeBluetoothDeviceData(" + ADDRESS + ")");
  }
  
  @Test
  public void connectionCarriesFramesBothWays()
  {
    // Sending without a connection returns 0.
    assertEquals(0, PresenceDetectorJNI.sendFrameWithoutResponse(b("frame"), 0, 5));
    assertFalse(PresenceDetectorJNI.connectToBluetoothDevice(b("not-an-address")));
    
    final BluetoothGatt gatt = connect();
    assertLogged("bluetoothConnectionProgress(" + ADDRESS + ", 60)", "bluetoothConnectionProgress(" + ADDRESS + ", 100)",
                 "bluetoothConnectionResult(" + ADDRESS + ", true, null)");
    
    // Offset 1 and length 5 cut "frame" out of "<frame>".
    assertEquals(1, PresenceDetectorJNI.sendFrameWithoutResponse(b("<frame>"), 1, 5));
    assertEquals("frame", new String(shadowOf(gatt).getLatestWrittenBytes()));
    // A notification on the receive channel is passed on as bluetoothSCCPData.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, receiveChannel, b("sccp"));
    PresenceDetectorJNI.disconnectBluetoothDevice();
    assertLogged("bluetoothSCCPData(sccp)", "bluetoothConnectionDisconnected(" + ADDRESS + ", null)");
    assertTrue(shadowOf(gatt).isClosed());
    // After disconnecting, sends fail again with 0.
    assertEquals(0, PresenceDetectorJNI.sendFrameWithoutResponse(b("frame"), 0, 5));
  }
  
  @Test
  public void connectionFailsWithoutFrameChannel()
  {
    assertTrue(PresenceDetectorJNI.connectToBluetoothDevice(b(ADDRESS)));
    final BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    // With only a writable characteristic and no notify channel, the connection fails and the GATT
    // is closed.
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).notifyConnection(ADDRESS);
    assertLogged("bluetoothConnectionResult(" + ADDRESS + ", false, Device " + ADDRESS + " offers no frame channel)");
    assertTrue(shadowOf(gatt).isClosed());
  }
  
  @Test
  public void identificationAnswersWithTheDvid()
  {
    assertEquals(0, PresenceDetectorJNI.identifyDevice(b("not-an-address"), b("challenge"), 0, 9));
    // Identification slices the challenge the same way, runs on its own GATT, closes it afterwards
    // and reports no connection callbacks.
    assertEquals(1, PresenceDetectorJNI.identifyDevice(b(ADDRESS), b("<challenge>"), 1, 9));
    final BluetoothGatt gatt = detectorAnswers();
    assertEquals("challenge", new String(shadowOf(gatt).getLatestWrittenBytes()));
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, receiveChannel, b("dvid-42"));
    assertLogged("bluetoothIdentifyProgress(" + ADDRESS + ", 80)", "bluetoothIdentifyDeviceResult(" + ADDRESS + ", true, dvid-42)");
    assertTrue(shadowOf(gatt).isClosed());
    assertFalse(log("native").contains("bluetoothConnection"));
  }
  
  @Test
  public void firmwareUploadsInChunksOneAfterTheOther() throws Exception
  {
    final File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pd.img");
    final FileOutputStream out = new FileOutputStream(image);
    // A 45-byte image sent in 20-byte chunks: 20/45 = 0.444444, 40/45 = 0.888889, then 1. The last
    // chunk is "vwxyz".
    out.write(b("0123456789abcdefghij0123456789abcdefghijvwxyz"));
    out.close();
    
    PresenceDetectorJNI.startFirmwareUpdate(b(image.getPath()));
    // Without a connection the error names "firmware" as its source instead of a device address.
    assertLogged("firmwareUpdateReportError(firmware, Not connected to a device)");
    
    final BluetoothGatt gatt = connect();
    PresenceDetectorJNI.startFirmwareUpdate(b(image.getPath()));
    assertLogged("firmwareUpdateProgress(0.444444)", "firmwareUpdateProgress(0.888889)", "firmwareUpdateProgress(1)",
                 "firmwareUpdateUploadComplete()");
    assertEquals("vwxyz", new String(shadowOf(gatt).getLatestWrittenBytes()));
  }
  
  @Test
  public void firmwareErrorsAreReported()
  {
    final BluetoothGatt gatt = connect();
    PresenceDetectorJNI.startFirmwareUpdate(b("/no/such/image"));
    assertTrue(log("native").contains("firmwareUpdateReportError(" + ADDRESS + ", Failed to read firmware file /no/such/image"));
    
    // Sets the shadow's write result to 257; the test expects the write error, then the abort
    // error, and no progress at all.
    shadowOf(gatt).setWriteCharacteristicResult(257);
    PresenceDetectorJNI.startFirmwareUpdate(b(RuntimeEnvironment.getApplication().getPackageResourcePath()));
    PresenceDetectorJNI.abortFirmwareUpdate();
    assertLogged("firmwareUpdateReportError(" + ADDRESS + ", Failed to write firmware data)",
                 "firmwareUpdateReportError(" + ADDRESS + ", Firmware update aborted)");
    assertFalse(log("native").contains("firmwareUpdateProgress"));
  }
}
