/*
 * Tracks the Bluetooth LE session with one PET device and turns its events into Handler messages
 * for the owner. After a successful connection it posts service discovery. On success it builds an
 * ordered list of four characteristics and reads them one at a time, with each successful read
 * starting the next. It then rewinds the same iterator and enables notifications on the flagged
 * entries, one descriptor write at a time, and sends MSG_SETUP_COMPLETE when none remain. Failed
 * connect, discovery, read and descriptor steps are retried against one shared counter; once it is
 * spent, MSG_RESTART asks the owner to restart. Reads refused for lack of authentication or
 * encryption are handed to a BondReceiver, which reissues them after bonding.
 */
package com.bellatra.pet;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class PETCallback extends BluetoothGattCallback {
    // Messages coming from this callback
    static final int MSG_DISCONNECT = 101;
    /**
     * These are the Message.what codes sent to the handler. All except MSG_RESTART carry the
     * device address string as obj. Battery and emergency carry their value in arg1. Hardware and
     * software put their text in the data Bundle under "hardware" and "software", and setup
     * complete puts the device name under "name".
     */
    static final int MSG_BATTERY = 102;
    static final int MSG_EMERGENCY = 103;
    static final int MSG_SETUP_COMPLETE = 104;
    static final int MSG_HARDWARE = 106;
    static final int MSG_SOFTWARE = 107;
    static final int MSG_RESTART = 108;

    static final String TAG = "PET::PETCallback";

    // Services and characteristics of interest
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * The 0000xxxx-0000-1000-8000-00805f9b34fb UUIDs are Bluetooth SIG assigned numbers: Battery
     * Service and Battery Level here, and below Device Information with its hardware and software
     * revision strings.
     */
    static final UUID BATTERY_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * PET_SERVICE is vendor specific. The clear-emergency characteristic is not in the read list;
     * in the shown code it is only written, by PETDevice.clearEmergency.
     */
    static final UUID PET_SERVICE = UUID.fromString("7e410001-f704-4602-8863-7943356c67c2");
    static final UUID PET_EMERGENCY_CHAR = UUID.fromString("7e410002-f704-4602-8863-7943356c67c2");
    static final UUID CLEAR_EMERGENCY_CHAR = UUID.fromString("7e410003-f704-4602-8863-7943356c67c2");
    static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID HARDWARE_CHAR = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE_CHAR = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor. setNextNotification writes
     * ENABLE_NOTIFICATION_VALUE to it so the device starts sending changes.
     */
    static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set only after a successful connect. A disconnect that arrives before any connection
     * therefore never sends MSG_DISCONNECT; with a failing status it falls to the reconnect branch
     * instead.
     */
    private boolean connected;
    private Context context;
    private Handler handler;
    /**
     * One counter shared by connect, discovery, read and descriptor-write retries. It starts at 0
     * and is only incremented. Because `retries++ < RETRY_COUNT` compares before incrementing,
     * values 0 to 9 allow ten retries, and the eleventh failure triggers a restart.
     */
    private int retries;

    /**
     * The most recent bond waiter. onCharacteristicRead reads its state to replace one that is
     * still registered and to decide how to treat a 137 status.
     */
    private BondReceiver receiver;

    private List<CharacteristicDescription> chars;
    /**
     * A single cursor over chars shared by both phases. It walks the read phase, is exhausted by
     * the last read, and is then rewound for the notification phase.
     */
    private Iterator<CharacteristicDescription> current;

    /**
     * Milliseconds to wait before each GATT operation posted to the handler, so the call runs
     * later on the handler's thread rather than from inside this callback.
     */
    private static final int BT_DELAY = 20;
    private static final int RETRY_COUNT = 10;

    /**
     * One entry of the setup list. Every entry is read once; notify additionally marks it for
     * notification setup after all reads finish.
     */
    class CharacteristicDescription {
        public UUID serviceUUID;
        public UUID characteristicUUID;
        public boolean notify;

        public CharacteristicDescription(UUID serviceUUID, UUID characteristicUUID, boolean notify) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.notify = notify;
        }
    }

    /**
     * Waits for the bonding of the gatt's device that a failed read triggers, then retries that
     * one characteristic read.
     */
    static class BondReceiver extends BroadcastReceiver {
        Context mContext;
        BluetoothGatt mGatt;
        BluetoothGattCharacteristic mCharacteristic;
        public int state;

        public BondReceiver(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            mGatt = gatt;
            mCharacteristic = ch;
            mContext = context;
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Registers itself on construction. It unregisters once its device reaches BOND_BONDED
            // or falls back to BOND_NONE.
            mContext.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(TAG, "Received bond action " + action);

            // Bond changes of other devices are not this connection's.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    && mGatt.getDevice().equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                // state is public because onCharacteristicRead checks it. It falls back to
                // BluetoothDevice.ERROR when the extra is missing.
                state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                Log.d(TAG, "New Bond state " + state);
                // Any other bond state leaves the receiver registered and keeps waiting. A failed
                // or cancelled bond ends the wait without a read.
                if (state == BluetoothDevice.BOND_BONDED) {
                    mGatt.readCharacteristic(mCharacteristic);
                    mContext.unregisterReceiver(this);
                } else if (state == BluetoothDevice.BOND_NONE) {
                    mContext.unregisterReceiver(this);
                }
            }
        }
    }

    /**
     * Nothing happens until the platform reports a connection. Every result leaves through the
     * given handler.
     */
    public PETCallback(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        retries = 0;
        connected = false;
    }

    /**
     * Advances current to the next entry whose notify is set and schedules its notification setup.
     * It returns true if a descriptor write was scheduled and false when no flagged entry remains.
     * With the list built in onServicesDiscovered, the first call skips hardware and software and
     * enables battery. The call after battery's write enables emergency. The third call finds
     * nothing left and returns false, so onDescriptorWrite reports setup complete.
     */
    private boolean setNextNotification(BluetoothGatt gatt) {
        CharacteristicDescription ch = null;

        if (!current.hasNext()) {
            return false;
        }

        ch = current.next();

        // The loop stops at the first flagged entry or at the last entry, whichever comes first.
        // The check below catches a last entry that is not flagged.
        while (current.hasNext() && !ch.notify) {
            ch = current.next();
        }

        // Still does not have the characteristic to notify
        if (!ch.notify) {
            return false;
        }

        final BluetoothGattCharacteristic characteristic = gatt.getService(ch.serviceUUID).getCharacteristic(ch.characteristicUUID);
        handler.postDelayed(() -> {
            Log.d(TAG, "set characteristic notification " + characteristic.getUuid().toString());
            gatt.setCharacteristicNotification(characteristic, true);

            // The descriptor write is what asks the device to send updates. Its outcome arrives in
            // onDescriptorWrite, which retries it or moves to the next entry.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(PETCallback.CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }, BT_DELAY);

        return true;
    }

    // Something wrong with the actual Bluetooth service, restart it and see if that helps
    private void restartService() {
        Log.d(TAG, "Restarting ConnectionService.");
        // The message has no obj. ConnectionHandler turns it into listener.onRestartRequired().
        handler.sendMessage(Message.obtain(null, PETCallback.MSG_RESTART));
    }

    /**
     * Callers must first check current.hasNext(). If the service or characteristic is absent, no
     * read is posted, so no onCharacteristicRead arrives to continue the chain.
     */
    private void readNextChar(BluetoothGatt gatt) {
        CharacteristicDescription ch = current.next();
        BluetoothGattService bgs = gatt.getService(ch.serviceUUID);
        if (bgs != null) {
            BluetoothGattCharacteristic characteristic = bgs.getCharacteristic(ch.characteristicUUID);
            if (characteristic == null) {
                Log.d(TAG, "characteristic is null");
            } else {
                // Read the characteristics we are interested in
                Log.d(TAG, "reading characteristic " + characteristic.getUuid().toString());
                // The result lands in onCharacteristicRead. Only a GATT_SUCCESS there calls this
                // method again for the next entry.
                handler.postDelayed(() -> gatt.readCharacteristic(characteristic), BT_DELAY);
            }
        }
    }

    // === BluetoothGattCallback callback ===

    // Callback for connection change
    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, String.format("Connection state change on %s, status %d, new state %d",
                gatt.getDevice().getAddress(), status, newState));
        // There are three cases. Success with connected starts discovery. A drop after a
        // connection is reported once. Any other failing status reconnects until the shared budget
        // runs out. A success status with any other state matches no branch and is ignored.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            handler.postDelayed(() -> {
                gatt.discoverServices();
            }, BT_DELAY);

        } else if (connected && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
            connected = false;
            handler.sendMessage(Message.obtain(null, MSG_DISCONNECT, gatt.getDevice().getAddress()));
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // Error received, retry while we can
            if (retries++ < RETRY_COUNT) {
                Log.d(TAG, String.format("status error %d on connect, retrying", status));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.connect();
                    }
                }, BT_DELAY);
            } else {
                Log.d(TAG, "retry limit reached, restarting service");
                this.restartService();
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "services discoverd, status " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The order sets the read order: device info first, then battery and emergency. Only
            // the last two are flagged for notifications. A fresh list and iterator are built on
            // every successful discovery.
            chars = new ArrayList<CharacteristicDescription>();
            chars.add(new CharacteristicDescription(DEVICE_INFO_SERVICE, HARDWARE_CHAR, false));
            chars.add(new CharacteristicDescription(DEVICE_INFO_SERVICE, SOFTWARE_CHAR, false));
            chars.add(new CharacteristicDescription(BATTERY_SERVICE, BATTERY_CHAR, true));
            chars.add(new CharacteristicDescription(PET_SERVICE, PET_EMERGENCY_CHAR, true));

            current = chars.iterator();
            // Only the first read starts here; each later read is started from
            // onCharacteristicRead.
            readNextChar(gatt);
        } else {
            if (retries++ < RETRY_COUNT) { // retry while we can
                Log.d(TAG, "Retrying service discovery");
                handler.postDelayed(() -> gatt.discoverServices(), BT_DELAY);
            } else {
                Log.d(TAG, "retry limit reached, restarting service");
                this.restartService();
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead, status " + status);

        switch (status) {
            // Both statuses mean the device wants a bond. No retry is counted, and the chain
            // pauses until the BondReceiver rereads this characteristic.
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                Log.d(TAG, "Failed to read characteristic, need to bond with device");
                // No retry is counted here. The BondReceiver issues the read again once bonded.
                // One still waiting from an earlier failure is replaced, not left registered.
                if (receiver != null && receiver.state != BluetoothDevice.BOND_BONDED
                        && receiver.state != BluetoothDevice.BOND_NONE) {
                    context.unregisterReceiver(receiver);
                }
                // The constructor registers the receiver right away, so it catches the bond change
                // this failed read triggers.
                receiver = new BondReceiver(context, gatt, characteristic);
                return;
            case 137:
                Log.d(TAG, "Status 137 error.");
                // The read is retried only when no bond wait has started or the last one ended
                // bonded. For any other receiver state, BOND_NONE included, the read is not
                // reissued here.
                if ((receiver == null) ||  (receiver.state == BluetoothDevice.BOND_BONDED)) {
                    if (retries++ < RETRY_COUNT) {
                        Log.d(TAG, "Retrying read");
                        handler.postDelayed(() -> gatt.readCharacteristic(characteristic), BT_DELAY);
                    } else {
                        Log.d(TAG, "retry limit reached, restarting service");
                        this.restartService();
                    }
                } else { // Else we are currently bonding, this can cause a 137 failure
                    Log.d(TAG, "Currently bonding, ignoring 137 error..");
                }
                return;
            case 133:
                // Mysterious error occurred.  Try again.
                Log.d(TAG, "Mysterious status 133 error, ");
                if (retries++ < RETRY_COUNT) {
                    Log.d(TAG, "status 133 on char read, retrying");
                    handler.postDelayed(() -> gatt.readCharacteristic(characteristic), BT_DELAY);
                } else {
                    Log.d(TAG, "retry limit reached, restarting service");
                    this.restartService();
                }
                return;
            // Each value is forwarded by UUID. Whether or not the value was usable, the chain then
            // moves on.
            case BluetoothGatt.GATT_SUCCESS:
                if (HARDWARE_CHAR.equals(characteristic.getUuid())) {
                    // Decodes the value as a string from offset 0; it returns null when the
                    // characteristic holds no value.
                    String hw = characteristic.getStringValue(0);
                    if (hw != null) {
                        Log.d(TAG, "Hardware version characteristic read: " + hw);
                        Message msg = Message.obtain(null, MSG_HARDWARE, 0, 0, gatt.getDevice().getAddress());
                        Bundle b = msg.getData();
                        b.putString("hardware", hw);
                        handler.sendMessage(msg);
                    } else {
                        Log.w(TAG, "Error reading hardware version");
                    }
                } else if (SOFTWARE_CHAR.equals(characteristic.getUuid())) {
                    String sw = characteristic.getStringValue(0);
                    if (sw != null) {
                        Log.d(TAG, "Software version characteristic read: " + sw);
                        Message msg = Message.obtain(null, MSG_SOFTWARE, 0, 0, gatt.getDevice().getAddress());
                        Bundle b = msg.getData();
                        b.putString("software", sw);
                        handler.sendMessage(msg);
                    } else {
                        Log.w(TAG, "Error reading software version");
                    }
                } else if (BATTERY_CHAR.equals(characteristic.getUuid())) {
                    byte[] data = characteristic.getValue();
                    if (data != null) {
                        // data[0] is a signed Java byte widened to int for arg1, so raw values 128
                        // to 255 would arrive as negative numbers.
                        Log.d(TAG, "Battery characteristic read: " + data[0]);
                        handler.sendMessage(Message.obtain(null, MSG_BATTERY, data[0], 0, gatt.getDevice().getAddress()));
                    } else {
                        Log.w(TAG, "Error reading battery level");
                    }
                } else if (PET_EMERGENCY_CHAR.equals(characteristic.getUuid())) {
                    byte[] data = characteristic.getValue();
                    if (data != null) {
                        Log.d(TAG, "Emergency characteristic read: " + data[0]);
                        handler.sendMessage(Message.obtain(null, MSG_EMERGENCY, data[0], 0, gatt.getDevice().getAddress()));
                    } else {
                        Log.w(TAG, "Error reading emergency status");
                    }
                } else {
                    Log.d(TAG, "Unknown characteristic changed: " + characteristic.getUuid().toString());
                }

                // Now read the next char if applicable
                if (current.hasNext())
                    readNextChar(gatt);
                else {
                    // Rewinding is required because the read phase exhausted current.
                    // setNextNotification walks the same list from the start.
                    Log.d(TAG, "Done reading chars, enabling notifications");
                    current = chars.iterator();
                    setNextNotification(gatt);
                }
                return;
            default:
                Log.d(TAG, "Failed to read characteristic " + characteristic.getUuid().toString() +
                        " with status " + status);
                // Any other status rereads the same characteristic without advancing current, so
                // the chain resumes where it failed.
                if (retries++ < RETRY_COUNT) {
                    Log.d(TAG, "Retrying read");
                    // Something went wrong, try again to read the characteristic
                    handler.postDelayed(() ->  gatt.readCharacteristic(characteristic), BT_DELAY);
                } else {
                    Log.d(TAG, "retry limit reached, restarting service");
                    this.restartService();
                }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notification updates that arrive after setup use the same message formats as the read
        // path and do not touch the setup iterator.
        if (BATTERY_CHAR.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                Log.d(TAG, "Battery characteristic updated: " + data[0]);
                handler.sendMessage(Message.obtain(null, MSG_BATTERY, data[0], 0, gatt.getDevice().getAddress()));
            } else {
                Log.w(TAG, "Error reading battery level notification");
            }
        } else if (PET_EMERGENCY_CHAR.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                Log.d(TAG, "Emergency characteristic updated: " + data[0]);
                handler.sendMessage(Message.obtain(null, MSG_EMERGENCY, data[0], 0, gatt.getDevice().getAddress()));
            } else {
                Log.w(TAG, "Error reading emergency status");
            }
        } else {
            Log.d(TAG, "Unknown characteristic changed: " + characteristic.getUuid().toString());
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite status " + status);
        // A failed write retries the same descriptor. A successful one moves to the next flagged
        // characteristic, and setup is reported complete only when setNextNotification has nothing
        // left to schedule.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (retries++ < RETRY_COUNT) {
                Log.d(TAG, "Retrying notification setup");
                handler.postDelayed(() -> gatt.writeDescriptor(descriptor), BT_DELAY);
            } else {
                Log.d(TAG, "retry limit reached, restarting service");
                this.restartService();
            }
        } else if (!setNextNotification(gatt)) {
            Log.d(TAG, "Notification setup complete on " + gatt.getDevice().getName());
            Message m = Message.obtain(null, PETCallback.MSG_SETUP_COMPLETE, gatt.getDevice().getAddress());
            Bundle b = m.getData();
            // ConnectionHandler replaces the stored device name with this value.
            b.putString("name", gatt.getDevice().getName());
            handler.sendMessage(m);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Only logs; no message goes to the handler.
        Log.d(TAG, String.format("Device %s rssi %d", gatt.getDevice().getAddress(), rssi));
    }
}
