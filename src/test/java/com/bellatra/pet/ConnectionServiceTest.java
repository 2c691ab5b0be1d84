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
import android.os.ParcelUuid;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";

    Application app;
    FakeButton button;
    ServiceController<ConnectionService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        button = new FakeButton(ADDRESS, "PET Button", "1.0", "1.0.2", 80);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    ConnectionService start(String action) {
        Intent intent = new Intent(app, ConnectionService.class).setAction(action);
        if (controller == null) {
            controller = Robolectric.buildService(ConnectionService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        FakeButton.settle();
        return controller.get();
    }

    void configure() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_device", ADDRESS + "--PET Button").commit();
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    Intent last(String action) {
        List<Intent> found = broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    String foregroundText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    ConnectionService connect() {
        configure();
        ConnectionService service = start(null);
        button.advertise();
        button.acceptConnection();
        return service;
    }

    @Test
    public void connectsReadsEverythingAndReportsConnected() {
        configure();
        start(null);
        assertEquals(new ParcelUuid(PETCallback.PET_SERVICE),
                shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        button.advertise();
        assertNotNull("connects to the advertised button", button.gatt);
        button.acceptConnection();

        Intent version = last(ConnectionService.EVENT_UPDATE_VERSION);
        assertEquals("1.0", version.getStringExtra("device-hw-version"));
        assertEquals("1.0.2", version.getStringExtra("device-sw-version"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                button.battery.getDescriptor(PETCallback.CONFIG_DESCRIPTOR).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                button.emergency.getDescriptor(PETCallback.CONFIG_DESCRIPTOR).getValue());
        assertEquals(1, broadcasts(ConnectionService.EVENT_DEVICE_CONNECTED).size());
        Intent status = last(ConnectionService.EVENT_UPDATE_STATUS);
        assertTrue(status.getBooleanExtra("device-connected", false));
        assertEquals(80, status.getIntExtra("device-battery", -1));
        assertEquals(0, status.getIntExtra("device-emergency", -1));
        assertEquals("PET Button", status.getStringExtra("device-name"));
        assertEquals(app.getString(R.string.connected_status), foregroundText());
        assertTrue(shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void lostLinkIsReportedAndScannedAgainWithRetryAlarm() {
        connect();
        button.dropConnection();

        assertEquals(1, broadcasts(ConnectionService.EVENT_DEVICE_DISCONNECTED).size());
        assertFalse(last(ConnectionService.EVENT_UPDATE_STATUS).getBooleanExtra("device-connected", true));
        assertEquals(1, shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(app.getString(R.string.disconnected_status), foregroundText());

        button.advertise();
        button.acceptConnection();
        assertTrue(last(ConnectionService.EVENT_UPDATE_STATUS).getBooleanExtra("device-connected", false));
        assertNull("connected cancels the retry alarm", shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void bluetoothOffRetriesInThreeMinutesAndStops() {
        configure();
        shadowOf(button.adapter).setEnabled(false);
        long now = android.os.SystemClock.elapsedRealtime();
        ConnectionService service = start(null);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(now + 3 * 60 * 1000L, alarm.getTriggerAtMs());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nothingConfiguredStops() {
        ConnectionService service = start(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, broadcasts(ConnectionService.EVENT_DEVICE_DISCONNECTED).size());
        assertTrue(shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void getStatusBroadcastsLiveValues() {
        connect();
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
        button.notifyValue(button.battery, 55);
        assertEquals(55, last(ConnectionService.EVENT_UPDATE_STATUS).getIntExtra("device-battery", -1));
        assertEquals(app.getString(R.string.connected_status), foregroundText());

        button.notifyValue(button.battery, 10);
        assertEquals(app.getString(R.string.battery_alert, "10"), foregroundText());
        button.notifyValue(button.battery, 0);
        assertEquals(app.getString(R.string.battery_alert, "0"), foregroundText());
    }

    @Test
    public void clearWritesZeroAndDeviceZeroRemovesTheAlert() {
        connect();
        button.notifyValue(button.emergency, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(102));

        start(ConnectionService.ACTION_CLEAR_EMERGENCY);
        assertArrayEquals(new byte[]{0}, shadowOf(button.gatt).getLatestWrittenBytes());

        button.notifyValue(button.emergency, 0);
        assertNull(shadowOf(nm).getNotification(102));
        assertEquals(0, last(ConnectionService.EVENT_UPDATE_STATUS).getIntExtra("device-emergency", -1));
    }

    @Test
    public void deviceParsingFromStoredAddressAndName() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_device", ADDRESS).commit();
        start(ConnectionService.ACTION_GET_STATUS);
        Intent status = last(ConnectionService.EVENT_UPDATE_STATUS);
        assertEquals(ADDRESS, status.getStringExtra("device-address"));
        assertEquals(app.getString(R.string.none), status.getStringExtra("device-name"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_device", "C0:FF:EE:00:00:02--Other").commit();
        start(ConnectionService.ACTION_GET_STATUS);
        status = last(ConnectionService.EVENT_UPDATE_STATUS);
        assertEquals("C0:FF:EE:00:00:02", status.getStringExtra("device-address"));
        assertEquals("Other", status.getStringExtra("device-name"));
    }

    @Test
    public void otherAddressesAreIgnored() {
        configure();
        start(null);
        FakeButton other = new FakeButton("C0:FF:EE:00:00:02", "Other", "1.0", "1.0.3", 50);
        other.advertise();
        assertNull(other.gatt);
        assertNull(button.gatt);
    }

    @Test
    public void setupNotDoneInTimeDisconnectsAndTheNextAdvertConnects() {
        configure();
        start(null);
        button.advertise();
        android.bluetooth.BluetoothGatt first = button.gatt;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertTrue(shadowOf(first).isClosed());

        button.advertise();
        assertEquals(2, shadowOf(button.device).getBluetoothGatts().size());
        button.acceptConnection();
        assertTrue(last(ConnectionService.EVENT_UPDATE_STATUS).getBooleanExtra("device-connected", false));
    }

    @Test
    public void retryLimitRequestsARestartAfterTenRetries() {
        List<Integer> messages = new ArrayList<>();
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages.add(msg.what);
            }
        };
        PETCallback callback = new PETCallback(app, handler);
        android.bluetooth.BluetoothGatt gatt = org.robolectric.shadows.ShadowBluetoothGatt.newInstance(button.device);
        for (int i = 0; i < 10; i++) {
            callback.onConnectionStateChange(gatt, 133, 0);
        }
        FakeButton.settle();
        assertFalse(messages.contains(PETCallback.MSG_RESTART));
        callback.onServicesDiscovered(gatt, 129);
        FakeButton.settle();
        assertEquals(java.util.Collections.singletonList(PETCallback.MSG_RESTART), messages);
    }
}
