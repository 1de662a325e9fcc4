package de.evmevan.presencedetector;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.eltator.pyramidui.PyramidUI;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's start: loads the native core, creates its main controller and shows its main view.
 * It also does the Bluetooth LE, firmware upload and location work that the core asks for.
 */
public class MainActivity extends Activity
{
  static {
    System.loadLibrary("presencedetector");
  }
  
  /** The Client Characteristic Configuration descriptor, which switches notifications on. */
  private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final int FIRMWARE_CHUNK_BYTES = 20;
  
  public static MainActivity instance = null;
  public static Context context = null;
  
  private PyramidUI pyramidUI;
  private BluetoothAdapter bluetoothAdapter;
  private boolean resumed = false;
  private boolean scanning = false;
  /** Addresses reported to the core during the current scan. */
  private final Set<String> scannedDevices = new HashSet<String>();
  
  /** The open GATT connection; callbacks of any other one are ignored. */
  private BluetoothGatt gatt = null;
  private String gattAddress = null;
  /** Written without response to send frames to the device. */
  private BluetoothGattCharacteristic frameChannel = null;
  /** Set while a device is identified instead of connected. */
  private byte[] identifyChallenge = null;
  private boolean connected = false;
  
  /** The firmware image being uploaded, or null. */
  private byte[] firmware = null;
  private int firmwareSent = 0;
  
  public static MainActivity getInstance()
  {
    return instance;
  }
  
  public static Context getAppContext()
  {
    return context;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    instance = this;
    context = getApplicationContext();
    
    AppUtils.logDiagnostics(this);
    PresenceDetectorJNI.init();
    pyramidUI = PyramidUI.getInstance(this);
    pyramidUI.onActivityCreated(this);
    
    final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = (null != bluetoothManager) ? bluetoothManager.getAdapter() : null;
    
    PresenceDetectorJNI.createMainController(null == bluetoothAdapter, PresenceDetectorJNI.deviceUUID(), true);
    setContentView(PresenceDetectorJNI.createMainView(this));
    
    final File[] firmwareFiles = new File(getFilesDir(), "firmware").listFiles();
    final byte[][] firmwarePaths = new byte[(null != firmwareFiles) ? firmwareFiles.length : 0][];
    
    for(int i = 0; i < firmwarePaths.length; i++)
      firmwarePaths[i] = AppUtils.encodeUtf8(firmwareFiles[i].getPath());
    
    PresenceDetectorJNI.setFirmwareImagePathList(firmwarePaths);
    PresenceDetectorJNI.updateBluetoothAvailable(null != bluetoothAdapter && bluetoothAdapter.isEnabled());
    final boolean locationPermitted = hasLocationPermission();
    PresenceDetectorJNI.updateBluetoothScanPermission(locationPermitted);
    
    if(!locationPermitted) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                                             Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    resumed = true;
    pyramidUI.onActivityResumed(this);
    PresenceDetectorJNI.onResume();
    startScan();
  }
  
  @Override
  protected void onPause()
  {
    resumed = false;
    stopScan();
    PresenceDetectorJNI.onSuspend();
    pyramidUI.onActivityPaused(this);
    super.onPause();
  }
  
  @Override
  protected void onStop()
  {
    pyramidUI.onActivityStopped(this);
    super.onStop();
  }
  
  @Override
  public void onBackPressed()
  {
    // The core may handle back itself, e.g. to leave one of its screens.
    if(!PresenceDetectorJNI.onBackPressed())
      super.onBackPressed();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    PresenceDetectorJNI.updateBluetoothScanPermission(hasLocationPermission());
    startScan();
  }
  
  private boolean hasLocationPermission()
  {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }
  
  // ----- Bluetooth LE scan ---------------------------------------------------------------------
  
  private final ScanCallback scanCallback = new ScanCallback()
  {
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
      final String address = result.getDevice().getAddress();
      final ScanRecord record = result.getScanRecord();
      final List<ParcelUuid> uuids = (null != record) ? record.getServiceUuids() : null;
      final ParcelUuid uuid = (null != uuids && !uuids.isEmpty()) ? uuids.get(0) : null;
      
      scannedDevices.add(address);
      PresenceDetectorJNI.updateBluetoothDeviceData(
        AppUtils.encodeUtf8(address),
        AppUtils.encodeUtf8((null != record) ? record.getDeviceName() : null),
        (null != uuid) ? AppUtils.encodeUtf8(uuid.toString()) : null,
        (null != uuid) ? record.getServiceData(uuid) : null,
        result.getRssi(),
        callbackType);
    }
    
    @Override
    public void onScanFailed(int errorCode)
    {
      AppLog.error("Bluetooth LE scan failed, error code " + errorCode);
    }
  };
  
  private void startScan()
  {
    if(!resumed || scanning || null == bluetoothAdapter || !bluetoothAdapter.isEnabled() || !hasLocationPermission())
      return;
    
    bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    scanning = true;
  }
  
  private void stopScan()
  {
    if(!scanning)
      return;
    
    scanning = false;
    // The adapter gives no scanner while it is off, and then the scan has ended already.
    final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
    
    if(null != scanner)
      scanner.stopScan(scanCallback);
    
    for(String address : scannedDevices)
      PresenceDetectorJNI.removeBluetoothDeviceData(AppUtils.encodeUtf8(address));
    
    scannedDevices.clear();
  }
  
  // ----- Bluetooth LE connection and identification --------------------------------------------
  
  boolean connectToBluetoothDevice(String address)
  {
    return openChannel(address, null);
  }
  
  boolean identifyDevice(String address, byte[] challenge, int challengeOffset, int challengeLen)
  {
    return openChannel(address, Arrays.copyOfRange(challenge, challengeOffset, challengeOffset + challengeLen));
  }
  
  /**
   * Connects to the device and opens its frame channel. With a challenge, the device is identified
   * instead: the challenge is written and the first notification back is the device's dvid.
   */
  private boolean openChannel(String address, byte[] challenge)
  {
    final BluetoothDevice device;
    
    try {
      device = bluetoothAdapter.getRemoteDevice(address);
    }
    catch(Exception e) {
      AppLog.error("No Bluetooth device for address " + address + ": " + e);
      return false;
    }
    
    identifyChallenge = challenge;
    gattAddress = address;
    connected = false;
    progress(10);
    gatt = device.connectGatt(this, false, gattCallback);
    return null != gatt;
  }
  
  boolean sendFrameWithoutResponse(byte[] data, int off, int len)
  {
    return connected && write(Arrays.copyOfRange(data, off, off + len), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
  }
  
  void disconnectBluetoothDevice()
  {
    // The disconnected state reaches the callback, which reports it.
    if(null != gatt)
      gatt.disconnect();
  }
  
  private boolean write(byte[] value, int writeType)
  {
    frameChannel.setWriteType(writeType);
    frameChannel.setValue(value);
    return gatt.writeCharacteristic(frameChannel);
  }
  
  private void progress(int percent)
  {
    if(null != identifyChallenge)
      PresenceDetectorJNI.bluetoothIdentifyProgress(AppUtils.encodeUtf8(gattAddress), percent);
    else
      PresenceDetectorJNI.bluetoothConnectionProgress(AppUtils.encodeUtf8(gattAddress), percent);
  }
  
  private void fail(String errMsg)
  {
    AppLog.error(errMsg);
    
    if(null != identifyChallenge)
      PresenceDetectorJNI.bluetoothIdentifyDeviceResult(AppUtils.encodeUtf8(gattAddress), false, null);
    else
      PresenceDetectorJNI.bluetoothConnectionResult(AppUtils.encodeUtf8(gattAddress), false, AppUtils.encodeUtf8(errMsg));
    
    closeGatt();
  }
  
  private void closeGatt()
  {
    final BluetoothGatt closing = gatt;
    gatt = null;
    frameChannel = null;
    connected = false;
    closing.disconnect();
    closing.close();
  }
  
  private void onNotification(BluetoothGatt g, byte[] value)
  {
    if(g != gatt)
      return;
    
    if(null != identifyChallenge) {
      PresenceDetectorJNI.bluetoothIdentifyDeviceResult(AppUtils.encodeUtf8(gattAddress), true, value);
      closeGatt();
    }
    else {
      PresenceDetectorJNI.bluetoothSCCPData(value);
    }
  }
  
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
  {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
    {
      if(g != gatt)
        return;
      
      if(newState == BluetoothProfile.STATE_CONNECTED) {
        progress(30);
        
        if(!g.discoverServices())
          fail("Service discovery on device " + gattAddress + " failed");
      }
      else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
        if(!connected) {
          fail("Connection to " + gattAddress + " failed, status " + status);
          return;
        }
        
        PresenceDetectorJNI.bluetoothConnectionDisconnected(AppUtils.encodeUtf8(gattAddress),
          (status == BluetoothGatt.GATT_SUCCESS) ? null : AppUtils.encodeUtf8("Disconnected, status " + status));
        closeGatt();
      }
    }
    
    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status)
    {
      if(g != gatt)
        return;
      
      progress(60);
      BluetoothGattCharacteristic receiveChannel = null;
      
      for(BluetoothGattService service : g.getServices()) {
        for(BluetoothGattCharacteristic ch : service.getCharacteristics()) {
          if(null == frameChannel && 0 != (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
            frameChannel = ch;
          
          if(null == receiveChannel && 0 != (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY))
            receiveChannel = ch;
        }
      }
      
      final BluetoothGattDescriptor ccc = (null != receiveChannel) ? receiveChannel.getDescriptor(CCC_DESCRIPTOR) : null;
      
      if(status != BluetoothGatt.GATT_SUCCESS || null == frameChannel || null == ccc
         || !g.setCharacteristicNotification(receiveChannel, true)) {
        fail("Device " + gattAddress + " offers no frame channel");
        return;
      }
      
      ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      
      if(!g.writeDescriptor(ccc))
        fail("Failed to enable notifications of device " + gattAddress);
    }
    
    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
    {
      if(g != gatt)
        return;
      
      if(status != BluetoothGatt.GATT_SUCCESS) {
        fail("Failed to enable notifications of device " + gattAddress);
      }
      else if(null != identifyChallenge) {
        progress(80);
        
        if(!write(identifyChallenge, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE))
          fail("Failed to send the challenge to device " + gattAddress);
      }
      else {
        connected = true;
        progress(100);
        PresenceDetectorJNI.bluetoothConnectionResult(AppUtils.encodeUtf8(gattAddress), true, null);
      }
    }
    
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch)
    {
      onNotification(g, ch.getValue());
    }
    
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value)
    {
      onNotification(g, value);
    }
    
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status)
    {
      if(g != gatt || null == firmware)
        return;
      
      if(status != BluetoothGatt.GATT_SUCCESS) {
        reportFirmwareError("Firmware write failed, status " + status);
        return;
      }
      
      PresenceDetectorJNI.firmwareUpdateProgress((float)firmwareSent / firmware.length);
      
      if(firmwareSent < firmware.length) {
        sendFirmwareChunk();
      }
      else {
        firmware = null;
        PresenceDetectorJNI.firmwareUpdateUploadComplete();
      }
    }
  };
  
  // ----- Firmware update -----------------------------------------------------------------------
  
  void startFirmwareUpdate(String path)
  {
    if(!connected) {
      reportFirmwareError("Not connected to a device");
      return;
    }
    
    try {
      final File file = new File(path);
      final byte[] data = new byte[(int)file.length()];
      final DataInputStream in = new DataInputStream(new FileInputStream(file));
      in.readFully(data);
      in.close();
      firmware = data;
    }
    catch(IOException e) {
      reportFirmwareError("Failed to read firmware file " + path + ": " + e);
      return;
    }
    
    firmwareSent = 0;
    sendFirmwareChunk();
  }
  
  void abortFirmwareUpdate()
  {
    reportFirmwareError("Firmware update aborted");
  }
  
  /** Sends the next chunk with response; its write callback sends the one after it. */
  private void sendFirmwareChunk()
  {
    final int start = firmwareSent;
    firmwareSent = Math.min(start + FIRMWARE_CHUNK_BYTES, firmware.length);
    
    if(!write(Arrays.copyOfRange(firmware, start, firmwareSent), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT))
      reportFirmwareError("Failed to write firmware data");
  }
  
  private void reportFirmwareError(String errMsg)
  {
    AppLog.error(errMsg);
    firmware = null;
    PresenceDetectorJNI.firmwareUpdateReportError(AppUtils.encodeUtf8(connected ? gattAddress : "firmware"), AppUtils.encodeUtf8(errMsg));
  }
  
  // ----- Location ------------------------------------------------------------------------------
  
  void requestLocationForDeviceConnect()
  {
    requestLocation(false);
  }
  
  void requestLocationForAstroFunction()
  {
    requestLocation(true);
  }
  
  /**
   * Answers with the newest last known location of the enabled providers, else with one update
   * from the first enabled provider. Without permission or provider the answer is "no location".
   */
  private void requestLocation(final boolean forAstroFunction)
  {
    if(!hasLocationPermission()) {
      reportLocation(forAstroFunction, null);
      return;
    }
    
    final LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    final List<String> providers = lm.getProviders(true);
    Location newest = null;
    
    for(String provider : providers) {
      final Location location = lm.getLastKnownLocation(provider);
      
      if(null != location && (null == newest || location.getTime() > newest.getTime()))
        newest = location;
    }
    
    if(null != newest || providers.isEmpty()) {
      reportLocation(forAstroFunction, newest);
      return;
    }
    
    lm.requestSingleUpdate(providers.get(0), new LocationListener()
    {
      @Override
      public void onLocationChanged(Location location)
      {
        reportLocation(forAstroFunction, location);
      }
      
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras)
      {
      }
      
      @Override
      public void onProviderEnabled(String provider)
      {
      }
      
      @Override
      public void onProviderDisabled(String provider)
      {
      }
    }, Looper.getMainLooper());
  }
  
  private void reportLocation(boolean forAstroFunction, Location location)
  {
    final boolean hasLocation = (null != location);
    final byte[] provider = hasLocation ? AppUtils.encodeUtf8(location.getProvider()) : null;
    final double latitude = hasLocation ? location.getLatitude() : 0.0;
    final double longitude = hasLocation ? location.getLongitude() : 0.0;
    final int accuracy = hasLocation ? (int)location.getAccuracy() : 0;
    
    if(forAstroFunction)
      PresenceDetectorJNI.setLocationForAstroFunction(hasLocation, provider, latitude, longitude, accuracy);
    else
      PresenceDetectorJNI.setLocationForDeviceConnect(hasLocation, provider, latitude, longitude, accuracy);
  }
}
