/*
 * Runs as a foreground service that keeps one configured PET Bluetooth LE device connected. It
 * scans with a service-UUID filter and connects when a result matches the device's address while
 * the device is disconnected. Start intents choose a command, and an intent with no known action
 * either reconnects or reports status. The PETDevice reports back through the listener methods,
 * which pass each event to a list of action handlers, send broadcasts and refresh the
 * notification. A rising emergency level reads the last location from the Google API client, hands
 * it to the handlers and requests location updates that later reach the handlers as moves. An
 * alarm restarts the service when Bluetooth is off or a connection attempt runs too long.
 */
package com.bellatra.pet;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bellatra.pet.actions.DeviceActionHandler;
import com.bellatra.pet.actions.NotificationActionHandler;
import com.bellatra.pet.actions.PhoneActionHandler;
import com.bellatra.pet.actions.SmsActionHandler;
import com.bellatra.pet.actions.SprintActionHandler;
import com.bellatra.pet.actions.TwilioActionHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The service is its own device listener, Google API client callback, failure listener and
 * location listener, so all of these calls arrive on this one instance and share its fields.
 */
public class ConnectionService extends Service implements PETDeviceListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    final static String TAG = "PET::ConnectionService";

    public final static String ACTION_START_SCAN = "com.bellatra.pet.action.START_SCAN";
    public final static String ACTION_STOP_SCAN = "com.bellatra.pet.action.STOP_SCAN";
    public final static String ACTION_GET_STATUS = "com.bellatra.pet.action.GET_STATUS";
    public final static String ACTION_HEARTRATE = "com.bellatra.pet.action.HEARTRATE";
    public final static String ACTION_CLEAR_EMERGENCY = "com.bellatra.pet.action.CLEAR_EMERGENCY";

    public final static String EVENT_DEVICE_CONNECTED = "com.bellatra.pet.event.DEVICE_CONNECTED";
    public final static String EVENT_DEVICE_DISCONNECTED = "com.bellatra.pet.event.DEVICE_DISCONNECTED";
    public final static String EVENT_UPDATE_STATUS = "com.bellatra.pet.event.UPDATE_STATUS";
    public final static String EVENT_UPDATE_VERSION = "com.bellatra.pet.event.UPDATE_VERSION";
    public final static String EVENT_DEVICE_FOUND = "com.bellatra.pet.event.DEVICE_FOUND";
    public final static String EVENT_EMERGENCY = "com.bellatra.pet.event.EMERGENCY";
    public final static String EVENT_SETTINGS_UPDATE_NEEDED = "com.bellatra.pet.event.SETTINGS_UPDATE_NEEDED";

    /**
     * The scan filter passes only advertisements that list this service UUID, so found devices and
     * connection matches come from devices advertising it.
     */
    private final static UUID PET_SERVICE_UUID = UUID.fromString("7e410001-f704-4602-8863-7943356c67c2");

    /**
     * startForeground and updateNotification post under this same id, so each update replaces the
     * foreground notification instead of adding another one.
     */
    private final static int FOREGROUND_NOTIFICATION_ID = 101;
    private final static String FOREGROUND_CHANNEL_ID = "PET Status Notification";

    SharedPreferences mSharedPreferences;
    BluetoothManager mManager;
    BluetoothAdapter mAdapter;
    BluetoothLeScanner mScanner;
    ScanCallback mScanCallback;
    PETDevice mDevice;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    LocationRequest mLocationRequest;
    List<DeviceActionHandler> mActionHandlers;
    Map<String, String> deviceNameMap;
    FirebasePreferenceListener mPreferenceListener;

    /**
     * Last emergency level that was acted on. updateEmergency compares the device's new level
     * against it, so only a rise runs the full emergency action.
     */
    int mEmergencyStatus = 0; // no emergency

    AlarmManager mAlarmManager;
    PendingIntent mAlarmIntent;
    PendingIntent mNotificationIntent;

    /**
     * Set in onDestroy so that any later connect call returns without scanning or arming the
     * alarm.
     */
    boolean mStopped = false;
    boolean mScanning = false;
    /**
     * The scan has two independent reasons to run: discovery for the UI and a search for the
     * configured device. stopScan ends the scan only when both flags are false.
     */
    boolean mFindDevices = false;
    boolean mConnectionScan = false;

    /**
     * Maps address to name for every device seen since the last scan start. startScan clears it.
     */
    Map<String, String> mFoundDevices = new HashMap();

    /**
     * connect arms an alarm this many seconds ahead, 180 * 1000L = 180000 ms. updateConnection
     * cancels it on a successful connection; otherwise it fires and restarts the service.
     */
    static final int CONNECT_TIMEOUT = 180; //seconds

    /**
     * Set when an emergency starts before location updates can be requested. onConnected then
     * requests them and clears the flag.
     */
    boolean mLocationPending = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BLE ConnectionService starting");
        deviceNameMap = new HashMap<>();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The intent has no action, so when the alarm fires onStartCommand takes its default
        // branch, which reconnects or stops.
        mAlarmIntent = PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class), 0);


        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String deviceName = result.getDevice().getName();
                String deviceAddress = result.getDevice().getAddress();
                // Every result is recorded, whether the scan was started for discovery or for
                // connecting.
                mFoundDevices.put(deviceAddress, deviceName);
                if (mFindDevices) {
                    Intent found = new Intent(EVENT_DEVICE_FOUND);
                    found.putExtra("device-name", deviceName);
                    found.putExtra("device-address", deviceAddress);
                    found.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sendBroadcast(found);

                }
                // Connects only during a connection scan, only for the configured address, and
                // only while the device reports disconnected. Repeated results during a connect
                // attempt therefore don't start a second one.
                if ((mConnectionScan) && (deviceAddress.equals(mDevice.getAddress())) && (mDevice.getState() == BluetoothGatt.STATE_DISCONNECTED)) {
                    Log.d(TAG, "Found device " + deviceName);
                    mDevice.connect(mAdapter);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are replayed one at a time through onScanResult, so they follow
                // the same discovery and connect rules.
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "Scan failed: " + errorCode);
            }
        };

        // Initial device object. refreshAddressInformation, which runs on every start command,
        // replaces it when the stored address differs.
        mDevice = new PETDevice(this, this);
        mNotificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Default";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(FOREGROUND_CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_disconnected))
                .setContentIntent(mNotificationIntent);
        // While the service is enabled the notification is ongoing and can't be swiped away.
        // updateNotification applies the same rule.
        if (mSharedPreferences.getBoolean("pref_key_connection_service_enabled", true)) {
            notificationBuilder.setOngoing(true);
        }
        startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());

        // The client is only built here. updateConnection connects it once the device connects,
        // and that leads to onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Handlers are called in this list order for every device event, heart rate and emergency
        // change.
        mActionHandlers = new ArrayList<>();
        mActionHandlers.add(new SmsActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new NotificationActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new PhoneActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new TwilioActionHandler(this, mSharedPreferences));
        mActionHandlers.add(new SprintActionHandler(this, mSharedPreferences));
        mPreferenceListener = new FirebasePreferenceListener(this, mSharedPreferences);
        // The listener is started here and stopped in onDestroy.
        mPreferenceListener.start();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so clients talk to it through start intents
        // and listen for its broadcasts.
        return null;
    }

    /*
        Commands:
            ACTION_GET_STATUS:  Broadcast current status
            ACTION_START_SCAN: Start a scan for devices sending broadcasts
            ACTION_STOP_SCAN:  Stop a scan in progres
            otherwise:  Service was revived and was not sent a command
     */


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // First, we need to know if the service is enabled or not.  If we're disabled, we will just continue to listen so that we
        // can be enabled if that value changes.  On the other hand, if the value is enabled, we're sticky.
        refreshAddressInformation();
        // Stickiness is decided before any early return, so even the Bluetooth-off path reports
        // it. An enabled service is recreated by the system after it is killed.
        int retval = START_NOT_STICKY;
        if (mSharedPreferences.getBoolean("pref_key_connection_service_enabled", true)) {
            retval = START_STICKY;
        }

        if(intent != null) {
            Log.d(TAG, "Received start command with action " + intent.getAction());
        }


        // The adapter is looked up once and kept. If there is no BluetoothManager it stays null,
        // and the next check stops the service.
        if (mAdapter == null) {
            mManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mManager != null) {
                mAdapter = mManager.getAdapter();
            }
        }

        if ((mAdapter == null) || (!mAdapter.isEnabled()) ) {
            Log.i(TAG, "Can't run PET Connection Service, bluetooth disabled, try again in three minutes..");
            // Retries 3 * 60 * 1000L = 180000 ms from now through the action-less intent. The
            // service then stops itself, but the return value still tells the system whether to
            // recreate it.
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 60 * 1000L, mAlarmIntent);
            stopSelf();
            return retval;
        }

        // The scanner is fetched again on each start command after Bluetooth is confirmed on, so
        // startScan and stopScan use the current one.
        mScanner = mAdapter.getBluetoothLeScanner();

        if ((intent != null) && (ACTION_GET_STATUS.equals(intent.getAction()))) {
            broadcastStatus();
            broadcastVersion();
        } else if ((intent != null) && (ACTION_START_SCAN.equals(intent.getAction()))) {
            // If a connection scan is already running, startScan does nothing, and the running
            // scan now also broadcasts found devices because this flag is set.
            mFindDevices = true;
            startScan();
        } else if ((intent != null) && (ACTION_STOP_SCAN.equals(intent.getAction()))) {
            // The discovery reason is cleared first, so stopScan stops the scan only when no
            // connection scan still needs it.
            mFindDevices = false;
            stopScan();
        } else if ((intent != null) && (ACTION_HEARTRATE.equals(intent.getAction()))) {
            // A missing extra becomes -1 and is passed to the handlers unchanged.
            int heartRate = intent.getIntExtra("heartrate", -1);
            for (DeviceActionHandler h: mActionHandlers) {
                h.onUpdateHeartrate(heartRate);
            }
        } else if ((intent != null) && (ACTION_CLEAR_EMERGENCY.equals(intent.getAction()))) {
            if (mDevice != null) {
                mDevice.clearEmergency();
            }
        } else {


            // The default branch covers action-less intents from the alarm and the null intent of
            // a sticky restart.
            if (!mDevice.isConfigured()) {
                Log.d(TAG, "No devices configured yet, stopping");
                // With nothing configured, the location client is dropped, receivers are told the
                // device is disconnected, and the service stops until the next start.
                mGoogleApiClient.disconnect();
                broadcastDisconnected();
                broadcastStatus();
                stopSelf();
            } else {
                if (isConnected()) {
                    broadcastStatus();
                } else {
                    Log.d(TAG, "onStartCommand connecting");
                    // disconnect clears mConnectionScan first. Without that, connect would skip an
                    // already-flagged search and re-arm neither the scan nor the timeout.
                    disconnect();
                    connect();
                }
            }
        }
        return retval;
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        Log.d(TAG, "BLE ConnectionService stopping");

        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
        if (mDevice != null) {
            mDevice.disconnect();
        }
        // Ends the location client and any location updates it was delivering to this service.
        mGoogleApiClient.disconnect();
        mPreferenceListener.stop();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Requests a fix every 10 s, no faster than every 5 s, at high accuracy. doEmergencyAction
        // and the pending path reuse this request.
        mLocationRequest = LocationRequest.create()
                .setInterval(10 * 1000L)
                .setFastestInterval(5 * 1000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        // Only RESOLUTION_REQUIRED is acted on: the Status is broadcast so that a UI can ask the
        // user to change settings. Other codes are ignored.
        result.setResultCallback(locationSettingsResult -> {
            final Status status = locationSettingsResult.getStatus();
            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                broadcastSettingsUpdateNeeded(status);
            }
        });

        // Handles an emergency that began before the client connected. The flag is cleared even
        // without permission, so no updates are requested later for that emergency.
        if (mLocationPending) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
            mLocationPending = false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // ignore fixes that are too inaccurate
        if (location.getAccuracy() > 100.0) {
            return;
        }
        // only report moves larger than the accuracy, at least 10 meters
        double distance = (location.getAccuracy() < 10.0) ? 10.0 : location.getAccuracy();
        // The first fix is always taken because there is nothing to compare it with.
        if ((mLastLocation == null) || (location.distanceTo(mLastLocation) > distance)) {
            mLastLocation = location;
            updateEmergencyAction();
        }
    }

    void startScan() {
        // A call while already scanning does nothing, so the found map is not cleared mid-scan and
        // the scanner is not started twice.
        if (!mScanning) {
            mScanning = true;
            Log.d(TAG, "Starting scan");
            mFoundDevices.clear();
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(PET_SERVICE_UUID))
                    .build();
            filters.add(filter);
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // Results go to mScanCallback, which decides between a discovery broadcast and a
            // connect.
            mScanner.startScan(filters, settings, mScanCallback);
        } else {
            Log.d(TAG, "Already scanning..");
        }
    }

    void stopScan() {
        // Callers clear their own flag before calling, so the scan ends only when neither
        // discovery nor connection needs it.
        if ((mScanning) && (mFindDevices == false) && (mConnectionScan == false)) {
            mScanning = false;
            Log.d(TAG, "Stopping scan");
            mScanner.stopScan(mScanCallback);
        } else if (mScanning) {
            Log.d(TAG, "Can't stop scan yet");
        } else {
            Log.d(TAG, "Already stopped scanning");
        }
    }

    void refreshAddressInformation() {
        // The preference holds "address--name". For example, "A--B" gives address A and name B. An
        // empty value splits to one empty part, so both fall back to R.string.none, and a value
        // without "--" gets that fallback only for the name.
        String[] parts = mSharedPreferences.getString("pref_key_device", "").split("--");
        String address = parts[0].isEmpty() ? getString(R.string.none) : parts[0];
        String name = parts.length > 1 ? parts[1] : getString(R.string.none);
        // Only an address change replaces the device, and the old one is disconnected first. A
        // name-only change keeps the current object.
        if (!address.equals(mDevice.getAddress())) {
            mDevice.disconnect();
            mDevice = new PETDevice(this, this, address, name);

        }
    }

    void broadcastStatus() {
        Intent broadcastIntent = new Intent(EVENT_UPDATE_STATUS);
        broadcastIntent.putExtra("device-address", mDevice.getAddress());
        broadcastIntent.putExtra("device-name", mDevice.getName());
        broadcastIntent.putExtra("device-connected", mDevice.isConnected());
        broadcastIntent.putExtra("device-battery", mDevice.getBatteryLevel());
        broadcastIntent.putExtra("device-emergency", mDevice.getEmergencyStatus());
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(broadcastIntent);
    }

    void broadcastVersion() {
        // Returns until all four values are non-empty, so receivers never get a partial version
        // broadcast.
        if (mDevice.getAddress().isEmpty() || mDevice.getName().isEmpty() || mDevice.getHwVersion().isEmpty() || mDevice.getSwVersion().isEmpty()) {
            return;
        }

        Intent broadcastIntent = new Intent(EVENT_UPDATE_VERSION);
        broadcastIntent.putExtra("device-address", mDevice.getAddress());
        broadcastIntent.putExtra("device-name", mDevice.getName());
        broadcastIntent.putExtra("device-sw-version", mDevice.getSwVersion());
        broadcastIntent.putExtra("device-hw-version", mDevice.getHwVersion());
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(broadcastIntent);
    }

    void broadcastConnected() {
        Intent broadcastIntent = new Intent(EVENT_DEVICE_CONNECTED);
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDisconnected() {
        Intent broadcastIntent = new Intent(EVENT_DEVICE_DISCONNECTED);
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(broadcastIntent);
    }

    void broadcastEmergency() {
        Intent intent = new Intent(EVENT_EMERGENCY);
        intent.putExtra("emergency", mDevice.getEmergencyStatus());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    void broadcastSettingsUpdateNeeded(Status status) {
        Intent intent = new Intent(EVENT_SETTINGS_UPDATE_NEEDED);
        intent.putExtra("status", status);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    boolean isConnected() {
        // An unconfigured device counts as connected, so connect never starts a scan or alarm for
        // it.
        return !mDevice.isConfigured() || mDevice.isConnected();
    }

    void disconnect() {
        // The connection reason is cleared before stopScan, so the scan ends unless discovery
        // still needs it.
        mConnectionScan = false;
        stopScan();
        if (mDevice.isConnected()) {
            Log.d(TAG, "Disconnecting device");
            mDevice.disconnect();
        }
        // Also drops the location client. updateConnection reconnects it after the device connects
        // again.
        mGoogleApiClient.disconnect();
    }

    void connect() {
        if (mStopped) {
            return;
        }
        // Skips the attempt when already connected or already searching, so repeated calls don't
        // re-arm the timeout alarm or restart the scan.
        if (!isConnected() && !mConnectionScan) {

            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CONNECT_TIMEOUT * 1000L, mAlarmIntent);

            mConnectionScan = true;
            startScan();

        }
    }

    @Override
    public void updateConnection(PETDevice device) {
        Log.d(TAG, String.format("Device %s is %s", device, device.isConnected() ? "connected" : "not connected"));
        if (device.isConnected()) {
            // On connection, the search ends, handlers are told, the timeout alarm is cancelled
            // and the location client is connected for emergencies.
            if (isConnected()) {
                mConnectionScan = false;
                stopScan();
                for (DeviceActionHandler h: mActionHandlers) {
                    h.onDevicesConnected();
                }
                mAlarmManager.cancel(mAlarmIntent);
                mGoogleApiClient.connect();
                broadcastConnected();
                broadcastStatus();
                updateNotification();
            }
        } else {
            // On disconnection, handlers and receivers are told, then connect starts a new search
            // with a fresh 180 s timeout.
            for (DeviceActionHandler h: mActionHandlers) {
                h.onDevicesDisconnected();
            }
            broadcastDisconnected();
            broadcastStatus();
            connect();
            updateNotification();
        }
    }

    @Override
    public void updateBattery(PETDevice device) {
        Log.d(TAG, String.format("Device %s battery at %d", device, device.getBatteryLevel()));
        for (DeviceActionHandler h: mActionHandlers) {
            h.onDeviceBattery(mDevice.getBatteryLevel());
        }
        broadcastStatus();
        updateNotification();
    }

    @Override
    public void updateEmergency(PETDevice device) {
        Log.d(TAG, String.format("Device %s emergency status of %d", device, device.getEmergencyStatus()));
        //only trigger these alerts if it's the first go
        if (device.equals(mDevice)) {
            // A rise, for example 0 to 1 or 1 to 2, runs the full action. A drop, for example 2 to
            // 1, only broadcasts, and an equal level does neither. The new level is then stored.
            if (device.getEmergencyStatus() > mEmergencyStatus) {
                doEmergencyAction();
            } else if (device.getEmergencyStatus() != mEmergencyStatus) {
                broadcastEmergency();
            }
            mEmergencyStatus = device.getEmergencyStatus();
        }
        // Runs whenever the stored level is 0, even if nothing changed. Handlers are told to
        // cancel, location updates stop and a pending request is dropped.
        if (mEmergencyStatus == 0) {
            mLocationPending = false;
            for (DeviceActionHandler h : mActionHandlers) {
                h.onCancelEmergency();
            }
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
        broadcastStatus();
    }

    @Override
    public void updateHardwareVersion(PETDevice device) {
        // Sent with the name in updateName: setup completes only after both versions are read.
    }

    @Override
    public void updateSoftwareVersion(PETDevice device) {
    }

    @Override
    public void updateName(PETDevice device) {
        broadcastStatus();
        // Once per connect: the versions are read before the name is set again at setup complete.
        broadcastVersion();
    }

    @Override
    public void onRestartRequired() {
        // Full teardown of scan, device and location client, then a fresh search.
        disconnect();
        connect();
    }

    void doEmergencyAction() {
        // The last location is read only when the client is connected and fine location is
        // granted; otherwise the handlers receive null.
        if (mGoogleApiClient.isConnected() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            mLastLocation = null;
        }

        for (DeviceActionHandler h : mActionHandlers) {
            h.onDeviceEmergency(mDevice, mLastLocation);
        }

        // Broadcast after the handlers have run, carrying the device's current level.
        broadcastEmergency();

        // If updates can't start now, mLocationPending defers them to onConnected.
        if (mGoogleApiClient.isConnected() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } else {
            mLocationPending = true;
        }
    }

    void updateEmergencyAction() {
        // Without a fix there is nothing to send to the handlers.
        if (mLastLocation == null) {
            return;
        }
        for (DeviceActionHandler h : mActionHandlers) {
            h.onUpdateLocation(mLastLocation);
        }
    }

    void updateNotification() {
        String contentText = getString(R.string.disconnected_status);
        int battery = mDevice.getBatteryLevel();
        // A level from 0 to 10 shows the battery alert ahead of the connected text. A negative
        // level skips the alert and falls through to the connected or disconnected text.
        if ((battery >= 0) && (battery <= 10)) {
            String batteryString = battery < 0 ? "??" : String.valueOf(battery);
            contentText = getString(R.string.battery_alert, batteryString);
        } else if (mDevice.isConnected()) {
            contentText = getString(R.string.connected_status);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(contentText)
                .setContentIntent(mNotificationIntent);
        if (mSharedPreferences.getBoolean("pref_key_connection_service_enabled", true)) {
            notificationBuilder.setOngoing(true);
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the foreground id replaces the notification that startForeground showed.
        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());
    }

}
