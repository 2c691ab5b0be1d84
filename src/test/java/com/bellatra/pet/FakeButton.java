/*
 * Plays the Bluetooth LE button through Robolectric's Bluetooth shadows. The constructor builds
 * the three GATT services and registers a connection interceptor. When the app calls connectGatt,
 * the interceptor captures the new GATT and gives it the services and the right to notify.
 * advertise sends a scan result to the app's matching scans. acceptConnection, dropConnection and
 * notifyValue then act on the captured GATT, so they work only after an advert has led to a
 * connection. Each action ends with settle, so the app's posted work runs before the test looks at
 * the result.
 */
package com.bellatra.pet;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

/** The Bluetooth LE button, played through Robolectric's Bluetooth shadows. */
class FakeButton {
    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    final String name;
    /**
     * Battery and emergency can notify, the two version characteristics can only be read, and
     * clear can only be written.
     */
    final BluetoothGattCharacteristic hardware, software, battery, emergency, clear;
    /**
     * Set by the interceptor on each connectGatt, so after a reconnect it holds the newest GATT.
     */
    BluetoothGatt gatt;

    FakeButton(String address, String name, String hw, String sw, int batteryLevel) {
        Context context = RuntimeEnvironment.getApplication();
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        this.name = name;
        shadowOf(device).setName(name);
        hardware = characteristic(PETCallback.HARDWARE_CHAR, false);
        software = characteristic(PETCallback.SOFTWARE_CHAR, false);
        battery = characteristic(PETCallback.BATTERY_CHAR, true);
        emergency = characteristic(PETCallback.PET_EMERGENCY_CHAR, true);
        clear = new BluetoothGattCharacteristic(PETCallback.CLEAR_EMERGENCY_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        hardware.setValue(hw);
        software.setValue(sw);
        // The level is stored as one byte, so only values up to 127 read back as positive.
        battery.setValue(new byte[]{(byte) batteryLevel});
        emergency.setValue(new byte[]{0});
        BluetoothGattService info = service(PETCallback.DEVICE_INFO_SERVICE, hardware, software);
        BluetoothGattService batteryService = service(PETCallback.BATTERY_SERVICE, battery);
        BluetoothGattService pet = service(PETCallback.PET_SERVICE, emergency, clear);
        // Runs every time the app connects, so each new GATT gets the same services and
        // notification rights.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(info);
            shadowOf(newGatt).addDiscoverableService(batteryService);
            shadowOf(newGatt).addDiscoverableService(pet);
            shadowOf(newGatt).allowCharacteristicNotification(battery);
            shadowOf(newGatt).allowCharacteristicNotification(emergency);
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notify) {
        // Characteristics that notify also get a writable client configuration descriptor, which
        // the app writes to turn notifications on.
        int props = BluetoothGattCharacteristic.PROPERTY_READ | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, props, BluetoothGattCharacteristic.PERMISSION_READ);
        if (notify) {
            ch.addDescriptor(new BluetoothGattDescriptor(PETCallback.CONFIG_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic ch : chars) {
            service.addCharacteristic(ch);
        }
        return service;
    }

    /** Advertises the PET service UUID and name to every active scan whose filters match. */
    void advertise() {
        ByteBuffer record = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        UUID uuid = PETCallback.PET_SERVICE;
        // Each advertising entry starts with a length that counts its type byte. 17 = 1 type byte
        // + 16 bytes of UUID, written least significant half first because the buffer is
        // little-endian.
        record.put((byte) 17).put((byte) 0x07)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        byte[] nameBytes = name.getBytes();
        // The name entry is built the same way: its length is the name's byte count plus one for
        // the type byte.
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            // A scan with no filters matches everything; otherwise one matching filter is enough.
            boolean match = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                match |= filter.matches(result);
            }
            if (match) {
                // Delivers the result straight to the scan's callback, as a match would be
                // reported.
                scan.scanCallback().onScanResult(1, result);
            }
        }
        settle();
    }

    /** Accepts the connection that the app asked for. */
    void acceptConnection() {
        shadowOf(gatt).notifyConnection(device.getAddress());
        settle();
    }

    void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        settle();
    }

    /**
     * The value is both stored on the characteristic and passed to the app's callback, so later
     * reads see the same byte.
     */
    void notifyValue(BluetoothGattCharacteristic ch, int value) {
        byte[] bytes = {(byte) value};
        ch.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, bytes);
        settle();
    }

    static void settle() {
        // Runs main-looper tasks while moving the clock 500 ms ahead, so delayed posts within that
        // time also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
