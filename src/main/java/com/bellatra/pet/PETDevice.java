/*
 * Holds the last known values of one PET device, identified by its address, and drives its
 * connection. connect opens a GATT link whose PETCallback posts messages to a ConnectionHandler,
 * which copies each value into this object and then notifies the PETDeviceListener. A 20-second
 * timer started by connect calls disconnect unless MSG_SETUP_COMPLETE cancels it first.
 * Disconnecting clears the cached values through reset, but the address is kept so the same object
 * can connect again.
 */
package com.bellatra.pet;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class PETDevice {
    private String address;
    private String name;
    private String hwVersion;
    private String swVersion;
    /**
     * -1 means no value received yet; reset restores it.
     */
    private int batteryLevel;
    private int emergencyStatus;
    /**
     * Holds a BluetoothProfile constant. It becomes STATE_CONNECTING in connect and
     * STATE_CONNECTED only when setup completes, not when the link first comes up.
     */
    private int state;
    private BluetoothGatt gatt;
    private ConnectionHandler handler;
    private Context ctx;

    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending timeout.
     */
    private Runnable timeoutRunnable;
    private static final int BLE_CONNECT_TIMEOUT = 20000; // ms

    static final String TAG = "PET::PETDevice";

    // === Constructor ===
    public PETDevice(Context ctx, PETDeviceListener listener) {
        // Uses the "none" string resource as both address and name, which isConfigured rejects.
        this(ctx, listener, ctx.getString(R.string.none), ctx.getString(R.string.none));
    }

    public PETDevice(Context ctx, PETDeviceListener listener, String address, String name) {
        this.address = address;
        this.name = name;
        this.swVersion = "";
        this.hwVersion = "";
        this.batteryLevel = -1;
        this.emergencyStatus = -1;
        this.state = BluetoothProfile.STATE_DISCONNECTED;

        this.handler = new ConnectionHandler(this, listener);
        this.ctx = ctx;
        timeoutRunnable = () -> { disconnect(); };
    }

    // === Public functions ===
    public boolean isConfigured() {
        // An address counts as configured unless it is null, empty, or equal to the "none"
        // resource text.
        return (address != null) && !address.isEmpty() && !address.equals(ctx.getString(R.string.none));
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        // Subclasses are accepted too. Equality depends only on the address, and two devices whose
        // addresses are null are never equal.
        if (!PETDevice.class.isAssignableFrom(other.getClass())) return false;
        final PETDevice otherPET = (PETDevice)other;
        return (this.address != null) && (otherPET.getAddress() != null)
                && this.address.equals(otherPET.getAddress());
    }

    public boolean equals(String other) {
        return (this.address != null) && (other != null) && this.address.equals(other);
    }

    @Override
    public int hashCode() {
        // Like equals, depends only on the address; it needs a non-null address.
        return 17 * address.hashCode();
    }

    /**
     * The timer starts before the connection is even requested. connectGatt runs on the handler's
     * thread with autoConnect false over LE. Each attempt gets a new PETCallback, so its retry
     * count and setup list start fresh.
     */
    public void connect(BluetoothAdapter adapter) {
        state = BluetoothProfile.STATE_CONNECTING;
        setConnectTimer();
        final BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
        handler.post(() -> {
            gatt = remoteDevice.connectGatt(ctx, false, new PETCallback(ctx, handler), BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                Log.e(TAG, "connectGatt returned null!");
            }
        });
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        // gatt is closed but not set to null here, so isConnected relies on the state set just
        // below. The timeout runnable also arrives here.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        state = BluetoothProfile.STATE_DISCONNECTED;
        reset();
    }

    public boolean isConnected() {
        // Also checks that the open link belongs to this device's address.
        return (gatt != null) && (gatt.getDevice().getAddress().equals(this.address))
                && (state == BluetoothProfile.STATE_CONNECTED);
    }
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("%s <%s>", name, address);
    }

    // === Getters & Setters === //
    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
    }

    public int getEmergencyStatus() {
        return emergencyStatus;
    }

    public void setEmergencyStatus(int status) {
        this.emergencyStatus = status;
    }

    public int getState() {
         return this.state;
    }

    /**
     * Setting DISCONNECTED closes the link and clears cached values, so gatt must be non-null at
     * that point.
     */
    public void setState(int state) {
        this.state = state;
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
            gatt =  null;
            reset();
        }
    }

    // === Public functions ===
    public boolean clearEmergency() {
        if (gatt == null) return false;
        BluetoothGattService petService = gatt.getService(PETCallback.PET_SERVICE);
        if (petService == null) return false;
        BluetoothGattCharacteristic petClearCharacteristic = petService.getCharacteristic(PETCallback.CLEAR_EMERGENCY_CHAR);
        if (petClearCharacteristic == null) return false;

        // Write clear emergency status value
        if (!petClearCharacteristic.setValue(new byte[]{(byte) 0x00})) {
            return false;
        }

        return gatt.writeCharacteristic(petClearCharacteristic);
    }

    // === Helper functions ====
    // Class for handling asynchronous messages
    static class ConnectionHandler extends Handler {
        PETDevice device;
        PETDeviceListener listener;

        ConnectionHandler(PETDevice device, PETDeviceListener listener) {
            this.device = device;
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            String value;
            switch (msg.what) {
                case PETCallback.MSG_RESTART:
                    listener.onRestartRequired();
                    break;
                case PETCallback.MSG_HARDWARE:
                    value = msg.getData().getString("hardware");
                    device.setHwVersion(value);
                    listener.updateHardwareVersion(device);
                    break;
                case PETCallback.MSG_SOFTWARE:
                    value = msg.getData().getString("software");
                    device.setSwVersion(value);
                    listener.updateSoftwareVersion(device);
                    break;
                // The timer is cancelled before the state changes, so a device that finished setup
                // is not disconnected by the timeout.
                case PETCallback.MSG_SETUP_COMPLETE:
                    Log.d(TAG, "Finished setting up device " + device);
                    device.cancelConnectTimer();
                    device.setState(BluetoothProfile.STATE_CONNECTED);
                    device.setName(msg.getData().getString("name"));

                    listener.updateConnection(device);
                    listener.updateName(device);
                    break;
                case PETCallback.MSG_BATTERY:
                    // arg1 is the raw first byte of the characteristic.
                    device.setBatteryLevel(msg.arg1);
                    listener.updateBattery(device);
                    break;
                case PETCallback.MSG_EMERGENCY:
                    device.setEmergencyStatus(msg.arg1);
                    listener.updateEmergency(device);
                    break;
                case PETCallback.MSG_DISCONNECT:
                    Log.d(TAG, "Device " + device + " disconnected");
                    // setState closes the link and clears cached values before the listener sees
                    // the change.
                    device.setState(BluetoothProfile.STATE_DISCONNECTED);
                    listener.updateConnection(device);
                    break;
                default:
                    break;
            }
        }
    }

    private void setConnectTimer() {
        // A timer left from an earlier attempt is dropped, so each attempt gets the full time.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, BLE_CONNECT_TIMEOUT);
    }

    private void cancelConnectTimer() {
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Clears the name too, so toString shows an empty name after a disconnect. The address is left
     * for the next connect.
     */
    private void reset() {
        name = "";
        swVersion = "";
        hwVersion = "";
        batteryLevel = -1;
        emergencyStatus = -1;
    }
}
