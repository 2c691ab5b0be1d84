/*
 * Tests MainActivity under Robolectric by sending the broadcasts that ConnectionService would send
 * and reading the views, dialogs, started services and permission requests that result. Each test
 * opens a fully set-up activity, or only creates one where it needs views that are not there yet.
 * Then it broadcasts intents and idles the main looper so the receivers run before the assertions.
 * Several tests first drain the queue of started services, so the next service they read is the
 * one their action started.
 */
package com.bellatra.pet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    /**
     * Kept so that tests can destroy the activity they opened.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    void open() {
        // setup drives the activity through create, start and resume, so the pager, views and
        // receivers are all in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the version broadcast the service sends, with a fixed address and name; only the two
     * versions vary.
     */
    Intent version(String hw, String sw) {
        return new Intent(ConnectionService.EVENT_UPDATE_VERSION)
                .putExtra("device-address", "C0:FF:EE:00:00:01").putExtra("device-name", "PET Button")
                .putExtra("device-hw-version", hw).putExtra("device-sw-version", sw);
    }

    @Test
    public void opensWithBothPagesAndStartsTheService() {
        open();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager holds exactly two pages, status and version.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(activity.getSupportActionBar());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());

        // Opening the activity starts ConnectionService twice: first with no action, then with
        // GET_STATUS.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());
        assertEquals(ConnectionService.ACTION_GET_STATUS, shadowOf(app).getNextStartedService().getAction());
        // The service is built from the first intent, and its foreground notification shows the
        // disconnected text at creation.
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class, started).create();
        android.app.Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_disconnected), foreground.extras.getString(android.app.Notification.EXTRA_TEXT));
        service.destroy();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Opening the activity creates the "dfu" notification channel.
        assertNotNull(nm.getNotificationChannel("dfu"));
    }

    /** Answers the permission request as the system's permission screen does. */
    String answerPermission(int result) {
        // Robolectric records a permission request as an activity started for a result; that
        // request is read and answered here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted before the result is delivered, so any check the activity
            // makes on the result sees it granted.
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // Only the first name is returned and answered, which fits requests that ask for one
        // permission at a time.
        return names[0];
    }

    @Test
    public void permissionsAreAskedOneAtATimeAndADenialShowsItsDialog() {
        // CALL_PHONE is granted up front, so the activity never asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        open();
        // Fine location is asked first, and denying it shows a dialog with the location-denied
        // message.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(PackageManager.PERMISSION_DENIED));
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_permission_denied_message), shadowOf(denied).getMessage().toString());

        assertEquals(Manifest.permission.SEND_SMS, answerPermission(PackageManager.PERMISSION_GRANTED));
        // The latest dialog is still the one from the denial, so granting a permission opened no
        // new dialog.
        assertSame("no dialog for a grant", denied, ShadowAlertDialog.getLatestAlertDialog());
        // CALL_PHONE is granted already, so phone state is next and last.
        assertEquals(Manifest.permission.READ_PHONE_STATE, answerPermission(PackageManager.PERMISSION_DENIED));
        // No request follows the last answer.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void statusPageShowsWhatTheServiceBroadcasts() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_name", "Alex").commit();
        open();
        assertEquals("Alex", text(R.id.name_text));
        // A name of "None" makes the device field show the address instead.
        broadcast(new Intent(ConnectionService.EVENT_UPDATE_STATUS).putExtra("device-address", "C0:FF:EE:00:00:01")
                .putExtra("device-name", "None").putExtra("device-connected", true)
                .putExtra("device-battery", 64).putExtra("device-emergency", 0));
        assertEquals("C0:FF:EE:00:00:01", text(R.id.device_id));
        assertEquals(app.getString(R.string.connected_status), text(R.id.connectionText));
        assertEquals("64", text(R.id.battery_status));
        assertEquals(app.getString(R.string.status_ok), text(R.id.emergency_status));

        // Extras left out use their defaults: not connected, battery unknown. Emergency value 2
        // shows the emergency text in red.
        broadcast(new Intent(ConnectionService.EVENT_UPDATE_STATUS).putExtra("device-name", "PET Button")
                .putExtra("device-emergency", 2));
        assertEquals("PET Button", text(R.id.device_id));
        assertEquals(app.getString(R.string.disconnected_status), text(R.id.connectionText));
        assertEquals(app.getString(R.string.status_unknown), text(R.id.battery_status));
        TextView emergency = activity.findViewById(R.id.emergency_status);
        assertEquals(app.getString(R.string.status_emergency), emergency.getText().toString());
        assertEquals(Color.RED, emergency.getCurrentTextColor());

        // A connected event alone switches the connection text, with no status extras.
        broadcast(new Intent(ConnectionService.EVENT_DEVICE_CONNECTED));
        assertEquals(app.getString(R.string.connected_status), text(R.id.connectionText));
    }

    @Test
    public void newUserTextWithoutAName() {
        open();
        // With no pref_key_name stored, the name field shows the new-user text.
        assertEquals(app.getString(R.string.new_user), text(R.id.name_text));
    }

    @Test
    public void versionPageShowsVersionsAndForgetsThemOnDisconnect() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_device", "C0:FF:EE:00:00:09--PET Button").commit();
        // The activity is only created, not resumed, so the version broadcast arrives before the
        // version page has its views and must not fail.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create();
        broadcast(version("2.0", "1.0.3"));   // before the version page has its views
        early.destroy();
        open();
        // The address is the part of pref_key_device before "--".
        assertEquals("C0:FF:EE:00:00:09", text(R.id.bluetooth_address));
        // Before any version broadcast, the app's own version field shows PET_VERSION.
        assertEquals(MainActivity.PET_VERSION, text(R.id.software_version_text));
        assertEquals("1.0", MainActivity.PET_VERSION);
        broadcast(version("2.0", "1.0.3"));
        // The broadcast address replaces the stored one.
        assertEquals("C0:FF:EE:00:00:01", text(R.id.bluetooth_address));
        assertEquals("1.0.3", text(R.id.sw_version));
        assertEquals("2.0", text(R.id.hw_version));

        // A disconnect resets the address and both versions to the unknown text.
        broadcast(new Intent(ConnectionService.EVENT_DEVICE_DISCONNECTED));
        String unknown = app.getString(R.string.status_unknown);
        assertEquals(unknown, text(R.id.bluetooth_address));
        assertEquals(unknown, text(R.id.sw_version));
        assertEquals(unknown, text(R.id.hw_version));
    }

    @Test
    public void locationSettingsResolutionIsStarted() throws Exception {
        open();
        // A separate service instance sends a status that needs resolution and carries a
        // PendingIntent for the location settings.
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class).create();
        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
        service.get().broadcastSettingsUpdateNeeded(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        // The activity starts the resolution's IntentSender with request code 1001.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(resolution.getIntentSender(), request.intentSender);
        assertEquals(1001, request.requestCode);
    }

    @Test
    public void firmwareUpdateStartsDfuForThatDevice() {
        open();
        // Drains the services started by open, so the next started service read can only be the
        // DFU one.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Hardware 1.0 with software 1.0.2 brings up the firmware dialog.
        broadcast(version("1.0", "1.0.2"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog starts DfuService for the device named in the version broadcast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals("C0:FF:EE:00:00:01", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("PET Button", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The firmware comes from the bundled raw resource.
        assertEquals(R.raw.firmware_pet, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
    }

    @Test
    public void firmwareDialogOnlyForHardwareOneWithOtherSoftwareAndCancelStartsNothing() {
        open();
        while (shadowOf(app).getNextStartedService() != null) { }
        // Software 1.0.3 on hardware 1.0, and software 1.0.2 on hardware 1.1, both bring no
        // dialog.
        broadcast(version("1.0", "1.0.3"));
        broadcast(version("1.1", "1.0.2"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Software 0.9 on hardware 1.0 brings the dialog; cancelling it starts no service.
        broadcast(version("1.0", "0.9"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroyStopsTheServiceOnlyWhenBackgroundServiceIsOff() {
        open();
        // With pref_key_connection_service_enabled unset, destroying the activity leaves the
        // service running.
        controller.destroy();
        assertNull(shadowOf(app).getNextStoppedService());

        // Only with the background-service preference set to false does destroying the activity
        // stop ConnectionService.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_connection_service_enabled", false).commit();
        open();
        controller.destroy();
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
