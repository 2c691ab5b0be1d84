/*
 * Tests ConnectionService under Robolectric against a FakeButton. The tests cover scanning,
 * connecting, reading versions and enabling notifications, the broadcasts the UI listens to, and
 * retry alarms. They also cover the emergency outputs: SMS recorded by RecordingSmsManager, a
 * phone call, alert notifications, and HTTPS posts caught by CapturedHttps. Each test sets up its
 * state through default shared preferences and then sends intents through start. start keeps one
 * ServiceController per test, so every later intent reaches the same service instance.
 * FakeButton.settle runs after each step, so posted and delayed work finishes before the
 * assertions read broadcasts, notifications, alarms or sent messages.
 */
package com.bellatra.pet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.ParcelUuid;
import android.util.Base64;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    /**
     * configure stores this address, followed by a "--" separator and the button's name, as the
     * device the service should look for.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Static, so it outlives each test and is cleared in setUp. The assertions show each entry as
     * the number, a colon and a space, then the text.
     */
    List<String> sent = RecordingSmsManager.sent;
    Application app;
    FakeButton button;
    /**
     * Created by the first start and destroyed in tearDown. It stays null in tests that drive
     * PETCallback directly and never start the service.
     */
    ServiceController<ConnectionService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These values for hardware version, software version and battery level are the ones the
        // connect tests later expect in the broadcasts.
        button = new FakeButton(ADDRESS, "PET Button", "1.0", "1.0.2", 80);
        sent.clear();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * A null action sends a plain start with no action; the tests show this makes a configured
     * service begin scanning.
     */
    ConnectionService start(String action) {
        return start(new Intent().setAction(action));
    }

    ConnectionService start(Intent intent) {
        intent.setClass(app, ConnectionService.class);
        if (controller == null) {
            controller = Robolectric.buildService(ConnectionService.class, intent).create();
        }
        // Every command goes to the same controller with start id 1, including repeated starts
        // within one test.
        controller.withIntent(intent).startCommand(0, 1);
        // Lets callbacks and broadcasts that the command posted run before the caller asserts on
        // them.
        FakeButton.settle();
        return controller.get();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The two numbers use different formats, so the assertions also check how the service
     * normalizes numbers before sending.
     */
    void contacts() {
        prefs().edit().putString("pref_key_name", "Alex").putString("pref_key_additional", "Blue car")
                .putStringSet("pref_key_sms_list", new HashSet<>(Arrays.asList("+1 (202) 555-0143", "202-555-0199"))).commit();
    }

    /**
     * Longitude is fixed and only latitude changes, so the distance between two fixes comes from
     * latitude alone. One degree is about 111 km, so 0.0001 degree is about 11 m.
     */
    static Location fix(double latitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(-75.0);
        location.setAccuracy(accuracy);
        return location;
    }

    void configure() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_device", ADDRESS + "--PET Button").commit();
    }

    /**
     * Reads every broadcast the application has sent since the test began or since the last
     * clearBroadcastIntents, in the order they were sent.
     */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    /**
     * Returns null when no broadcast with that action has been sent.
     */
    Intent last(String action) {
        List<Intent> found = broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Notification 101 is the one whose text the tests expect to follow the connection and battery
     * state.
     */
    String foregroundText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * A button must be configured, the service started and the advert sent before
     * acceptConnection, because the GATT exists only after the service answers the advert. The
     * service is returned so tests can call its callbacks directly.
     */
    ConnectionService connect() {
        configure();
        ConnectionService service = start((String) null);
        button.advertise();
        button.acceptConnection();
        return service;
    }

    @Test
    public void connectsReadsEverythingAndReportsConnected() {
        configure();
        start((String) null);
        // The service scans with a filter on the PET service UUID, not with an open scan.
        assertEquals(new ParcelUuid(PETCallback.PET_SERVICE),
                shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        button.advertise();
        // gatt is set only by the interceptor in FakeButton, so a non-null value proves the
        // service called connectGatt for this device.
        assertNotNull("connects to the advertised button", button.gatt);
        button.acceptConnection();

        // Exactly one version broadcast after setup, so the service reads the versions once per
        // connection.
        assertEquals(1, broadcasts(ConnectionService.EVENT_UPDATE_VERSION).size());
        Intent version = last(ConnectionService.EVENT_UPDATE_VERSION);
        assertEquals("1.0", version.getStringExtra("device-hw-version"));
        assertEquals("1.0.2", version.getStringExtra("device-sw-version"));
        // The written client configuration descriptors show that the service turned on
        // notifications for both battery and emergency.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                button.battery.getDescriptor(PETCallback.CONFIG_DESCRIPTOR).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                button.emergency.getDescriptor(PETCallback.CONFIG_DESCRIPTOR).getValue());
        assertEquals(1, broadcasts(ConnectionService.EVENT_DEVICE_CONNECTED).size());
        Intent status = last(ConnectionService.EVENT_UPDATE_STATUS);
        assertTrue(status.getBooleanExtra("device-connected", false));
        assertEquals(80, status.getIntExtra("device-battery", -1));
        // This is the emergency value the FakeButton started with; no notification has been sent
        // yet.
        assertEquals(0, status.getIntExtra("device-emergency", -1));
        assertEquals("PET Button", status.getStringExtra("device-name"));
        assertEquals(app.getString(R.string.connected_status), foregroundText());
        // Once connected, the service stops its scan.
        assertTrue(shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void lostLinkIsReportedAndScannedAgainWithRetryAlarm() {
        connect();
        button.dropConnection();

        assertEquals(1, broadcasts(ConnectionService.EVENT_DEVICE_DISCONNECTED).size());
        assertFalse(last(ConnectionService.EVENT_UPDATE_STATUS).getBooleanExtra("device-connected", true));
        // After the link drops, the service starts a new scan and also schedules an alarm as a
        // fallback.
        assertEquals(1, shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(app.getString(R.string.disconnected_status), foregroundText());

        // Clearing the broadcasts makes the counts below cover only the reconnection.
        shadowOf(app).clearBroadcastIntents();
        button.advertise();
        button.acceptConnection();
        assertTrue(last(ConnectionService.EVENT_UPDATE_STATUS).getBooleanExtra("device-connected", false));
        assertEquals("versions sent again, once", 1, broadcasts(ConnectionService.EVENT_UPDATE_VERSION).size());
        assertEquals("1.0.2", last(ConnectionService.EVENT_UPDATE_VERSION).getStringExtra("device-sw-version"));
        assertNull("connected cancels the retry alarm", shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void bluetoothOffRetriesInThreeMinutesAndStops() {
        configure();
        shadowOf(button.adapter).setEnabled(false);
        // The time is read before start, so the alarm time can be compared exactly: 3 × 60 × 1000
        // = 180000 ms after that moment.
        long now = android.os.SystemClock.elapsedRealtime();
        ConnectionService service = start((String) null);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(now + 3 * 60 * 1000L, alarm.getTriggerAtMs());
        // With Bluetooth off, the service relies on the alarm and stops itself instead of staying
        // alive.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nothingConfiguredStops() {
        // With no pref_key_device stored, the service stops itself after broadcasting a
        // disconnect, and it never scans.
        ConnectionService service = start((String) null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, broadcasts(ConnectionService.EVENT_DEVICE_DISCONNECTED).size());
        assertTrue(shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void getStatusBroadcastsLiveValues() {
        connect();
        // Clears the broadcasts from connect so that the status read below comes from the
        // GET_STATUS command.
        shadowOf(app).clearBroadcastIntents();
        start(ConnectionService.ACTION_GET_STATUS);

        Intent status = last(ConnectionService.EVENT_UPDATE_STATUS);
        assertEquals(ADDRESS, status.getStringExtra("device-address"));
        assertTrue(status.getBooleanExtra("device-connected", false));
        assertEquals(80, status.getIntExtra("device-battery", -1));
        assertEquals("1.0.2", last(ConnectionService.EVENT_UPDATE_VERSION).getStringExtra("device-sw-version"));
    }

    @Test
    public void batteryNotificationUpdatesStatusAndAlertsWhenLow() {
        connect();
        // A value of 55 updates the battery in the status broadcast but leaves the foreground text
        // at the connected text.
        button.notifyValue(button.battery, 55);
        assertEquals(55, last(ConnectionService.EVENT_UPDATE_STATUS).getIntExtra("device-battery", -1));
        assertEquals(app.getString(R.string.connected_status), foregroundText());

        // At 10 and at 0 the foreground text becomes the battery alert, with the level passed as a
        // string.
        button.notifyValue(button.battery, 10);
        assertEquals(app.getString(R.string.battery_alert, "10"), foregroundText());
        button.notifyValue(button.battery, 0);
        assertEquals(app.getString(R.string.battery_alert, "0"), foregroundText());
    }

    @Test
    public void clearWritesZeroAndDeviceZeroRemovesTheAlert() {
        // Fine location is granted, so onConnected at the end would really ask for location
        // updates if a request were still pending.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionService service = connect();
        button.notifyValue(button.emergency, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification 102 is the emergency alert posted for the value 1.
        assertNotNull(shadowOf(nm).getNotification(102));

        // A real MainActivity is built so the clear button can send its own start intent. The loop
        // below skips the activity's other starts until the clear action appears.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.clear_button).performClick();
        Intent clear;
        do {
            clear = shadowOf(app).getNextStartedService();
        } while (!ConnectionService.ACTION_CLEAR_EMERGENCY.equals(clear.getAction()));
        start(clear);
        // Clearing writes a single zero byte to the button.
        assertArrayEquals(new byte[]{0}, shadowOf(button.gatt).getLatestWrittenBytes());

        button.notifyValue(button.emergency, 0);
        // The alert notification disappears when the button itself reports 0.
        assertNull(shadowOf(nm).getNotification(102));
        assertEquals(0, last(ConnectionService.EVENT_UPDATE_STATUS).getIntExtra("device-emergency", -1));
        // The emergency came before Play services connected; a request now would throw here.
        service.onConnected(null);
    }

    @Test
    public void deviceParsingFromStoredAddressAndName() {
        // When the stored value has no "--", the address is the whole string and the name falls
        // back to the none string.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_device", ADDRESS).commit();
        start(ConnectionService.ACTION_GET_STATUS);
        Intent status = last(ConnectionService.EVENT_UPDATE_STATUS);
        assertEquals(ADDRESS, status.getStringExtra("device-address"));
        assertEquals(app.getString(R.string.none), status.getStringExtra("device-name"));

        // The same service instance reads the preference again on each GET_STATUS, so the new
        // address and name show at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_device", "C0:FF:EE:00:00:02--Other").commit();
        start(ConnectionService.ACTION_GET_STATUS);
        status = last(ConnectionService.EVENT_UPDATE_STATUS);
        assertEquals("C0:FF:EE:00:00:02", status.getStringExtra("device-address"));
        assertEquals("Other", status.getStringExtra("device-name"));
    }

    @Test
    public void otherAddressesAreIgnored() {
        configure();
        start((String) null);
        // Both FakeButtons share the one shadow adapter, so this advert reaches the service's
        // scan. Its filter matches on the service UUID, but the address is wrong.
        FakeButton other = new FakeButton("C0:FF:EE:00:00:02", "Other", "1.0", "1.0.3", 50);
        other.advertise();
        assertNull(other.gatt);
        assertNull(button.gatt);
    }

    @Test
    public void setupNotDoneInTimeDisconnectsAndTheNextAdvertConnects() {
        configure();
        start((String) null);
        button.advertise();
        android.bluetooth.BluetoothGatt first = button.gatt;
        // 21 s of main-looper time passes with no acceptConnection, which is long enough for the
        // service to give up on setup and close the first GATT.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertTrue(shadowOf(first).isClosed());

        button.advertise();
        // The next advert causes a new connectGatt, so the device now holds two GATT objects.
        assertEquals(2, shadowOf(button.device).getBluetoothGatts().size());
        button.acceptConnection();
        assertTrue(last(ConnectionService.EVENT_UPDATE_STATUS).getBooleanExtra("device-connected", false));
    }

    @Test
    public void retryLimitRequestsARestartAfterTenRetries() {
        List<Integer> messages = new ArrayList<>();
        // Records only the what of each message PETCallback sends, so the test can check which
        // requests it makes of its owner.
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages.add(msg.what);
            }
        };
        PETCallback callback = new PETCallback(app, handler);
        android.bluetooth.BluetoothGatt gatt = org.robolectric.shadows.ShadowBluetoothGatt.newInstance(button.device);
        // Ten connection changes to state 0, each with a failing status, are counted as retries
        // but do not yet request a restart.
        for (int i = 0; i < 10; i++) {
            callback.onConnectionStateChange(gatt, 133, 0);
        }
        FakeButton.settle();
        assertFalse(messages.contains(PETCallback.MSG_RESTART));
        // The next failure, a failed service discovery, goes past the limit and brings exactly one
        // restart request.
        callback.onServicesDiscovered(gatt, 129);
        FakeButton.settle();
        assertEquals(java.util.Collections.singletonList(PETCallback.MSG_RESTART), messages);
    }

    /**
     * Counts the BondReceiver instances still registered with the application.
     */
    long bondReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof PETCallback.BondReceiver).count();
    }

    @Test
    public void aRepeatedAuthFailureOrAFailedBondLeavesNoBondReceiverBehind() {
        PETCallback callback = new PETCallback(app, new android.os.Handler(android.os.Looper.getMainLooper()));
        android.bluetooth.BluetoothGatt gatt = org.robolectric.shadows.ShadowBluetoothGatt.newInstance(button.device);
        // Two authentication failures in a row must register only one receiver waiting for the
        // bond.
        callback.onCharacteristicRead(gatt, button.battery, android.bluetooth.BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        callback.onCharacteristicRead(gatt, button.battery, android.bluetooth.BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION);
        assertEquals(1, bondReceivers());

        // A bond state of none for this device ends the wait, and the receiver unregisters itself.
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, button.device)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, android.bluetooth.BluetoothDevice.BOND_NONE));
        FakeButton.settle();
        assertEquals("a failed bond ends the wait", 0, bondReceivers());
    }

    @Test
    public void emergencyTextsCallsNotifiesBroadcastsAndAsksForLocation() {
        contacts();
        // A voice number and the call permission let the emergency also place a call.
        prefs().edit().putString("pref_key_voice_number", "+1 (202) 555-0100").commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        ConnectionService service = connect();
        button.notifyValue(button.emergency, 1);

        // There is no location fix yet, so the alert text says the location is unknown.
        String alert = "Alex needs help! Location unknown.";
        // 4 = 2 contacts × 2 messages. The alerts come first and the additional text after them.
        // Each pair is compared as a set because the contact set has no fixed order.
        assertEquals(4, sent.size());
        // Numbers lose spaces, brackets and dashes; a plus is kept only where the stored number
        // had one.
        assertEquals(new HashSet<>(Arrays.asList("+12025550143: " + alert, "2025550199: " + alert)), new HashSet<>(sent.subList(0, 2)));
        assertEquals(new HashSet<>(Arrays.asList("+12025550143: Blue car", "2025550199: Blue car")), new HashSet<>(sent.subList(2, 4)));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(102);
        assertEquals(app.getString(R.string.alert_title), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the voice number, reduced to its plus and digits.
        assertEquals("tel:+12025550100", call.getDataString());
        assertEquals(1, last(ConnectionService.EVENT_EMERGENCY).getIntExtra("emergency", -1));
        // The emergency leaves a location request pending until Play services connect.
        assertTrue(service.mLocationPending);
        // Without Play services no client connects; unpermitted, onConnected drops the request.
        service.onConnected(null);
        assertFalse(service.mLocationPending);

        // A second notification with the same emergency value sends no new messages.
        button.notifyValue(button.emergency, 1);
        assertEquals("a repeated value alerts no one again", 4, sent.size());
    }

    @Test
    public void locationUpdatesSkipInaccurateFixesAndSmallMoves() {
        contacts();
        // GET_STATUS here only brings the service up; the test then feeds fixes straight into
        // onLocationChanged.
        ConnectionService service = start(ConnectionService.ACTION_GET_STATUS);
        // A fix with 150 m accuracy is dropped as too inaccurate.
        service.onLocationChanged(fix(45.0, 150));
        assertTrue(sent.isEmpty());

        // A fix with 5 m accuracy sends a map link to every contact.
        service.onLocationChanged(fix(45.0, 5));
        String update = "Location update: " + app.getString(R.string.sms_url, 45.0, -75.0);
        assertEquals(new HashSet<>(Arrays.asList("+12025550143: " + update, "2025550199: " + update)), new HashSet<>(sent));

        sent.clear();
        service.onLocationChanged(fix(45.00008, 5));   // 9 m: under the 10 m floor
        service.onLocationChanged(fix(45.0004, 60));   // 44 m: within its accuracy
        assertTrue(sent.isEmpty());
        // 0.0009 degree is about 100 m, beyond both the floor and the fix's 20 m accuracy, so one
        // update goes to each of the two contacts.
        service.onLocationChanged(fix(45.0009, 20));   // 100 m
        assertEquals(2, sent.size());
    }

    @Test
    public void heartRateTextGoesToEveryContact() {
        contacts();
        // The heart rate arrives as an int extra and goes into the text with the name.
        start(new Intent(ConnectionService.ACTION_HEARTRATE).putExtra("heartrate", 72));
        String text = app.getString(R.string.sms_text_hrm, "Alex", 72);
        assertEquals(new HashSet<>(Arrays.asList("+12025550143: " + text, "2025550199: " + text)), new HashSet<>(sent));
    }

    @Test
    public void smsPrefersTheFirebaseListAndStopsWhenAnAccountIsStored() {
        contacts();
        // When pref_key_firebase_sms_list is stored, it replaces pref_key_sms_list as the list of
        // recipients.
        prefs().edit().putStringSet("pref_key_firebase_sms_list", new HashSet<>(Arrays.asList("555-0101"))).commit();
        start(new Intent(ConnectionService.ACTION_HEARTRATE).putExtra("heartrate", 60));
        assertEquals(Arrays.asList("5550101: " + app.getString(R.string.sms_text_hrm, "Alex", 60)), sent);

        sent.clear();
        // With pref_key_sprint_username stored, plain SMS stops; the sprint test below shows the
        // message going out over HTTPS instead.
        prefs().edit().putString("pref_key_sprint_username", "user").commit();
        start(new Intent(ConnectionService.ACTION_HEARTRATE).putExtra("heartrate", 60));
        assertTrue(sent.isEmpty());
    }

    /**
     * Decodes a URL-encoded form body. A split limit of 2 keeps any further "=" inside the value.
     */
    static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    @Test
    public void twilioPostsOneFormPerValidRecipient() throws Exception {
        CapturedHttps.install();
        // Three recipients are stored, but the one that is not a number must produce no request.
        prefs().edit().putString("pref_key_name", "Alex").putString("pref_key_twilio_accountid", "AC123")
                .putString("pref_key_twilio_number", "+15550001111").putString("pref_key_twilio_token", "secret")
                .putStringSet("pref_key_sms_list", new HashSet<>(Arrays.asList("(202) 555-0143", "+44 20 7946 0958", "none"))).commit();
        connect();
        button.notifyValue(button.emergency, 1);

        List<CapturedHttps> requests = CapturedHttps.await(2);
        assertEquals(2, requests.size());
        Set<String> to = new HashSet<>();
        for (CapturedHttps request : requests) {
            assertEquals("POST", request.getRequestMethod());
            assertEquals("https://api.twilio.com/2010-04-01/Accounts/AC123/Messages", request.getURL().toString());
            // The Basic credentials are the account id and token, joined by a colon and
            // Base64-encoded on one line.
            assertEquals("Basic " + Base64.encodeToString("AC123:secret".getBytes(), Base64.NO_WRAP), request.header("Authorization"));
            Map<String, String> fields = form(request.body());
            assertEquals("+15550001111", fields.get("From"));
            assertEquals("Alex needs help! Location unknown.", fields.get("Body"));
            to.add(fields.get("To"));
        }
        // The ten-digit local number gains a +1 prefix, and the number that already has a country
        // code keeps its own.
        assertEquals(new HashSet<>(Arrays.asList("+12025550143", "+442079460958")), to);
        assertTrue("no plain SMS with a Twilio account", sent.isEmpty());
    }

    @Test
    public void sprintPostsOneXmlDocumentForAllRecipients() throws Exception {
        CapturedHttps.install();
        contacts();
        // The "<" in the password checks that values are escaped before they go into the XML.
        prefs().edit().putString("pref_key_sprint_username", "user").putString("pref_key_sprint_password", "pa<ss").commit();
        ConnectionService service = start(ConnectionService.ACTION_GET_STATUS);
        // A location update with this account stored is sent as one XML post, not as SMS.
        service.onLocationChanged(fix(45.0, 5));

        List<CapturedHttps> requests = CapturedHttps.await(1);
        assertEquals(1, requests.size());
        CapturedHttps request = requests.get(0);
        assertEquals("https://emg.sprint.com/partners/xmlMessage.jsp", request.getURL().toString());
        assertEquals("application/xml", request.header("Content-Type"));
        String xml = request.body();
        assertTrue(xml.contains("<USER_NAME>user</USER_NAME>"));
        // The "<" arrives escaped as &lt;.
        assertTrue(xml.contains("<PASSWORD>pa&lt;ss</PASSWORD>"));
        assertTrue(xml.contains("<TEXT>Location update: https://maps.google.com/?q="));
        // Both contacts appear with a +1 prefix, including the one stored without a plus.
        assertTrue(xml.contains("<DEVICE_VALUE>+12025550143</DEVICE_VALUE>"));
        assertTrue(xml.contains("<DEVICE_VALUE>+12025550199</DEVICE_VALUE>"));
    }
}
