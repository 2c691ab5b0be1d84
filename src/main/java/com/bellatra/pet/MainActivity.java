/*
 * Puts a two-page swipe pager (device list, then versions) on screen and passes broadcasts from a
 * background connection service into those pages. onCreate builds the pager, registers five
 * app-private receivers for status, version, connect, disconnect and location-settings events, and
 * then asks for permissions one at a time, a chain that onRequestPermissionsResult carries on.
 * onStart starts the service and sends it a status request. When a device reports the expected
 * hardware revision with different software, the user is offered a firmware update run by the
 * Nordic DFU library. onDestroy unregisters the receivers and may stop the service.
 */
package com.bellatra.pet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.pet.fragments.DeviceListFragment;
import com.bellatra.pet.fragments.VersionFragment;
import com.google.android.gms.common.api.Status;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class MainActivity  extends AppCompatActivity {

    private static final String TAG = "PET::MainActivity";
    /**
     * Request codes for startActivityForResult-style calls; onActivityResult tells the two flows
     * apart by these values, so they must stay distinct.
     */
    private final int REQUEST_CHECK_SETTINGS = 1001;        // Location settings config
    private final int REQUEST_CONFIGURATION  = 1002;        // Application configuration

    /**
     * Matched against requestCode in onRequestPermissionsResult; PHONE_STATE_PERMISSION_CODE has
     * no case there, so nothing runs when that request returns.
     */
    private final int LOCATION_PERMISSION_CODE = 1;
    private final int SMS_PERMISSION_CODE = 2;
    private final int PHONE_PERMISSION_CODE = 3;
    private final int PHONE_STATE_PERMISSION_CODE = 4;

    /**
     * Static and public so other classes can read it; setVersion fills it during onCreate, and it
     * stays empty if the package lookup fails.
     */
    public static String PET_VERSION = "";

    /**
     * Compared by exact string equality in updateVersion, so a firmware offer needs hardware "1.0"
     * exactly, and any software string other than "1.0.3", such as "1.0.2", counts as outdated.
     */
    private final String HW_REV = "1.0";
    private final String LATEST_SW_REVS = "1.0.3";

    /**
     * Created once in setupPager and kept so the receivers can push data straight into the pages;
     * the receivers assume these are non-null, which holds because setupPager runs before any
     * receiver is registered.
     */
    private DeviceListFragment deviceListFragment;
    private VersionFragment    versionFragment;

    private SharedPreferences mPreferences;
    /**
     * Each receiver is created and registered in onCreate and unregistered in onDestroy; adding
     * one means adding it to both places.
     */
    private BroadcastReceiver mStatusReceiver;
    private BroadcastReceiver mVersionReceiver;
    private BroadcastReceiver mConnectedReceiver;
    private BroadcastReceiver mDisconnectedReceiver;
    private BroadcastReceiver mSettingsUpdateNeededReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Grab the app version
        setVersion();

        // Setup the UI, build the content
        setContentView(R.layout.activity_pager);
        // Must run before the receivers are registered below, since their callbacks dereference
        // deviceListFragment and versionFragment.
        setupPager();

        // Load the current settings
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Create receiver for updates to status data
        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStatus(intent);
            }
        };

        // Create receiver for updates to version data
        mVersionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateVersion(intent);
            }
        };

        // Create receiver for connected event
        mConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deviceListFragment.setConnected(true);
                versionFragment.setConnected(true);
            }
        };

        // Create receiver for disconnected event
        mDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deviceListFragment.setConnected(false);
                versionFragment.setConnected(false);
            }
        };

        // Create listener for settings error resolution updates
        mSettingsUpdateNeededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Received request to check location settings");
                // The extra is a Play services Status that carries a resolution;
                // startResolutionForResult shows the system location-settings dialog, and its
                // outcome returns to onActivityResult under REQUEST_CHECK_SETTINGS.
                Status status = intent.getParcelableExtra("status");
                try {
                    status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                }
                catch(IntentSender.SendIntentException e) {
                    Log.e(TAG, "Failed to start location settings request intent");
                }
            }
        };

        // Register our service event listeners
        ContextCompat.registerReceiver(this, mStatusReceiver, new IntentFilter("com.bellatra.pet.event.UPDATE_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Like the status receiver above, each uses RECEIVER_NOT_EXPORTED so only broadcasts from
        // this app reach it; the action strings must match exactly those the sender uses.
        ContextCompat.registerReceiver(this, mVersionReceiver, new IntentFilter("com.bellatra.pet.event.UPDATE_VERSION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mConnectedReceiver, new IntentFilter("com.bellatra.pet.event.DEVICE_CONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mDisconnectedReceiver, new IntentFilter("com.bellatra.pet.event.DEVICE_DISCONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mSettingsUpdateNeededReceiver, new IntentFilter("com.bellatra.pet.event.SETTINGS_UPDATE_NEEDED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Only the first missing permission, in the order location, SMS, call phone, phone state,
        // is requested here; onRequestPermissionsResult asks for the next one. For example, with
        // location granted and SMS missing, code 2 is sent and its handler then checks CALL_PHONE.
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_PERMISSION_CODE);
        }
        else {
            if(checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.SEND_SMS},SMS_PERMISSION_CODE);
            }
            else {
                if(checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},PHONE_PERMISSION_CODE);
                }
                else {
                    if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_PERMISSION_CODE);
                    }
                }
            }
        }

        // Notification channels exist only from API 26, and the DFU library's channel has to exist
        // before its service posts progress notifications.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Make sure we have a notification channel for the dfu service
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "MainActivity onStart");

        // Start our background service in general
        Intent i = new Intent(this,ConnectionService.class);
        // Calling startService on a running service creates no second instance; it delivers
        // another intent to the same service, so the plain start and the GET_STATUS request reach
        // one instance.
        startService(i);

        // Request the current status from ConnectionService
        Intent j = new Intent(this,ConnectionService.class);
        j.setAction("com.bellatra.pet.action.GET_STATUS");
        startService(j);

        // Update our user name on starting
        if(deviceListFragment != null) {
            String name = mPreferences.getString("pref_key_name",getString(R.string.new_user));
            deviceListFragment.setName(name);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "MainActivity onStop");
        super.onStop();
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "MainActivity onDestroy");

        // If the service is not set to auto-start we stop it here.
        if(!mPreferences.getBoolean("pref_key_connection_service_enabled",true)) {
            Log.d(TAG, "Stopping ConnectionService");
            Intent i = new Intent(this, ConnectionService.class);
            stopService(i);
        }

        // Clean up our receivers
        unregisterReceiver(mStatusReceiver);
        // Every receiver registered in onCreate is released here; unregistering a receiver that
        // was never registered throws IllegalArgumentException, so these calls must match the
        // registrations.
        unregisterReceiver(mVersionReceiver);
        unregisterReceiver(mConnectedReceiver);
        unregisterReceiver(mDisconnectedReceiver);
        unregisterReceiver(mSettingsUpdateNeededReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case warns on denial and then still requests the next missing permission in the
        // fixed order, so one refusal does not end the chain. An empty grantResults, as after an
        // interrupted request, counts as a denial.
        switch(requestCode) {
            case LOCATION_PERMISSION_CODE:
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Location permission denied by user!");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_denied_title)
                            .setMessage(R.string.location_permission_denied_message)
                            .create().show();
                }

                if(checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.SEND_SMS},SMS_PERMISSION_CODE);
                }
                else {
                    if(checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},PHONE_PERMISSION_CODE);
                    }
                    else {
                        if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_PERMISSION_CODE);
                        }
                    }
                }
                break;

            case SMS_PERMISSION_CODE:
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "SMS permission denied by user!");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_denied_title)
                            .setMessage(R.string.sms_permission_denied_message)
                            .create().show();
                }

                if(checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},PHONE_PERMISSION_CODE);
                }
                else {
                    if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_PERMISSION_CODE);
                    }
                }
                break;

            case PHONE_PERMISSION_CODE:
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "PHONE permission denied by user!");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_denied_title)
                            .setMessage(R.string.phone_permission_denied_message)
                            .create().show();
                }

                if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_PERMISSION_CODE);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, ConfigActivity.class);
                // The result comes back to onActivityResult under REQUEST_CONFIGURATION, where it
                // is only logged.
                startActivityForResult(intent,REQUEST_CONFIGURATION);
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-OK settings result is logged as failure; an OK settings result falls through
        // both branches and does nothing, while a configuration result of any kind is logged.
        if(requestCode == REQUEST_CHECK_SETTINGS && resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "Failed to update location settings");
        }
        else if(requestCode == REQUEST_CONFIGURATION){
            Log.d(TAG, "Configuration complete");
        }
    }

    void setVersion() {
        try {
            // Flags 0 asks for basic package data only, enough to read the manifest versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            PET_VERSION = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setupPager() {

        // The order of the add calls below sets page order: the device list is page 0 and the
        // version page is page 1.
        deviceListFragment = new DeviceListFragment();
        versionFragment = new VersionFragment();

        /* Setup the pager adapter */
        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        adapter.add(deviceListFragment);
        adapter.add(versionFragment);

        /* Instantiate a ViewPager and a PagerAdapter. */
        ViewPager mPager = findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        // Passing true makes the pager draw pages from last to first, which transformers that
        // stack pages in depth rely on for the right overlap.
        mPager.setPageTransformer(true, new DepthPageTransformer());
    }

    void updateStatus(Intent intent){
        Log.d(TAG,"Recieved status update");

        String address = intent.getStringExtra( "device-address" );
        String name = intent.getStringExtra( "device-name" );
        boolean connected = intent.getBooleanExtra("device-connected", false);

        deviceListFragment.setConnected(connected);
        // Shows the name unless it is null, empty or the literal "None", in which case the address
        // is shown; a device named "None" therefore appears by address.
        deviceListFragment.setDeviceId((name != null && !name.isEmpty() && !name.equals("None"))?name:address);
        // A missing extra yields -1, so the fragment receives -1 as its "no value" for battery and
        // emergency.
        deviceListFragment.setBattery(intent.getIntExtra( "device-battery", -1));
        deviceListFragment.setEmergency(intent.getIntExtra( "device-emergency", -1));
    }

    void updateVersion(Intent intent){
        String name = intent.getStringExtra( "device-name" );
        String address = intent.getStringExtra( "device-address" );
        String sw_version = intent.getStringExtra( "device-sw-version" );
        String hw_version = intent.getStringExtra( "device-hw-version" );

        versionFragment.setAddress(address);
        versionFragment.setSoftware(sw_version);
        versionFragment.setHardware(hw_version);

        // Offers an update only for hardware exactly "1.0" and non-empty software different from
        // "1.0.3". For example, hardware "1.0" with software "1.0.2" shows the dialog, while
        // hardware "2.0" never does.
        if(!hw_version.isEmpty() && hw_version.equals(HW_REV) && !sw_version.isEmpty() && !LATEST_SW_REVS.equals(sw_version)) {
            Log.d(TAG,"Version "+sw_version+" != "+LATEST_SW_REVS);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dfu_request_title);
            builder.setMessage(R.string.dfu_request_msg);
            // The lambda captures address and name from this broadcast, so the update targets the
            // device that sent these versions.
            builder.setPositiveButton(android.R.string.ok, (dialog,which) -> doFirmwareUpgrade(address,name));
            builder.setNegativeButton(android.R.string.cancel,(dialog,which) -> Log.d(TAG, "DFU update cancelled"));
            builder.create().show();
        }
    }

    void doFirmwareUpgrade(String address, String name) {
        // setKeepBond(false) tells the library not to keep the bond after the update, and setZip
        // with a raw resource id sends the firmware package bundled in the app. start launches
        // DfuService to do the transfer and returns at once, so the log below only means the
        // request was issued.
        DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(false)
                .setZip(R.raw.firmware_pet);
        starter.start(this,DfuService.class);
        Log.d(TAG,"DFU started");
    }
}
