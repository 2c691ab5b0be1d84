/*
 * Runs the app's settings screen: it loads the preference XML and wires click handlers for picking
 * SMS contacts, Firebase sign-in and sign-out, department join and leave, and password reset. The
 * stored SMS number set is mirrored in mSmsSet, with one delete row per number kept in
 * mPreferenceMap; onSharedPreferenceChanged diffs the new set against the mirror and adds or
 * removes only the rows that changed. While the screen is resumed, ConnectionService is told to
 * scan, and DeviceFoundReceiver feeds discovered devices into the device preference. onPause stops
 * the scan and, if the background-service setting changed, restarts the service. While a user is
 * signed in, the manual SMS list and voice number are disabled.
 */
package com.bellatra.pet.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bellatra.pet.ConnectionService;
import com.bellatra.pet.PETPreference;
import com.bellatra.pet.R;
import com.bellatra.pet.preference.StringSetDeletePreference;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ConfigFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "PET::ConfigFragment";


    /**
     * Disabled whenever a Firebase user is signed in, and re-enabled on sign-out.
     */
    EditTextPreference mVoiceNumberPreference;
    PreferenceScreen mSmsListScreen;

    /**
     * Device picker filled by DeviceFoundReceiver and cleared in onPause.
     */
    PETPreference mPreference;
    DeviceFoundReceiver mDeviceFoundReceiver;

    /**
     * Maps each phone number to its delete row so removeDeleteEntry can find the row; its keys
     * follow the entries of mSmsSet.
     */
    Map<String, Preference> mPreferenceMap = new HashMap<>();

    /**
     * Last-seen contents of pref_key_sms_list; onSharedPreferenceChanged compares the new set
     * against it to find added and removed numbers.
     */
    Set<String> mSmsSet;

    /**
     * Set when the background-service setting changes, and consumed and cleared by the next
     * onPause.
     */
    boolean mNeedsReset = false;

    /**
     * These request codes tell the sign-in result apart from the contact-pick result in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 1001;
    private static final int RC_PICK_CONTACT = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findPreference call below depends on a key defined in this XML.
        addPreferencesFromResource(R.xml.preferences);


        mPreference = (PETPreference) findPreference("pref_key_device");
        mSmsListScreen = (PreferenceScreen) findPreference("phone_list_screen");
        mVoiceNumberPreference = (EditTextPreference) findPreference("pref_key_voice_number");

        SharedPreferences sharedPreferences =
                getPreferenceManager().getSharedPreferences();


        Preference newSmsPref = findPreference("pref_key_sms_contact");

        newSmsPref.setOnPreferenceClickListener(
                preference -> {
                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
                        // Restricting the picker to phone entries makes the returned URI a phone
                        // row, whose NUMBER column onActivityResult reads.
                        pickContactIntent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        startActivityForResult(pickContactIntent, RC_PICK_CONTACT);
                        return true;
                });


        Preference petServiceLogin = findPreference("pref_key_pet_service_login");

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // This signed-in UI state is also applied after a successful sign-in in onActivityResult,
        // so the two places must stay in step.
        if (firebaseUser != null) {
            mSmsListScreen.setEnabled(false);
            mVoiceNumberPreference.setEnabled(false);
            petServiceLogin.setTitle(R.string.pref_title_pet_service_logout);
            petServiceLogin.setSummary(firebaseUser.getEmail());
            updateJoinPreference(firebaseUser);
        }

        // Acts as a toggle: with no user it starts sign-in, otherwise it signs out and restores
        // the UI. updateJoinPreference(null) also clears the saved join name and department.
        petServiceLogin.setOnPreferenceClickListener(preference -> {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                showFirebaseLogin();
            } else {
                FirebaseAuth.getInstance().signOut();

                preference.setTitle(R.string.pref_title_pet_service_login);
                preference.setSummary("");
                updateJoinPreference(null);

                mSmsListScreen.setEnabled(true);
                mVoiceNumberPreference.setEnabled(true);
            }
            return true;
        });

        Preference joinRequestPreference = findPreference("pref_key_pet_service_join_request");

        joinRequestPreference.setOnPreferenceClickListener(preference -> {
            // A stored department uid means the user has already joined, so the click offers to
            // leave, after a confirmation dialog.
            if (sharedPreferences.getString("pref_key_pet_service_join_uid", null) == null) {
                joinDepartment();
            }
            else  {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage("Are you sure you want to leave the department?");

                alertDialog.setPositiveButton("Ok", (dialog, which) -> leaveDepartment());
                alertDialog.setNegativeButton("Cancel", null);
                alertDialog.create().show();
            }
            return true;
        });

        Preference resetPasswordPreference = findPreference("pref_key_pet_service_reset_password");

        resetPasswordPreference.setOnPreferenceClickListener(preference -> {
            passwordResetDialog("Please supply the email connected to your account:");
            return true;
        });

        // The returned set is only read here; the contact-pick path copies it before writing,
        // because the instance returned by getStringSet must not be modified.
        mSmsSet = sharedPreferences.getStringSet("pref_key_sms_list", new TreeSet<>());

        for (String phoneNumber : mSmsSet) {
            addDeleteEntry(phoneNumber);
        }

        // Registered after the initial rows are built, so only later changes go through the diff
        // in onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        BluetoothManager bluetoothManager =
                ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE));
        BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire of an intent to display a dialog asking the user to grant permission to enable it.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(intent);
        }

        IntentFilter intentFilter = new IntentFilter("com.bellatra.pet.event.DEVICE_FOUND");
        mDeviceFoundReceiver = new DeviceFoundReceiver();

        Log.d(TAG, "Registering status receiver");
        // Registered on the activity and unregistered only in onDestroy, so devices keep arriving
        // while the fragment is paused.
        getActivity().registerReceiver(mDeviceFoundReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Config resuming, pausing service");

        Intent intent = new Intent(getActivity(), ConnectionService.class);

        // Scanning runs only while the screen is resumed; onPause sends the matching STOP_SCAN.
        intent.setAction("com.bellatra.pet.action.START_SCAN");
        getActivity().startService(intent);
    }



    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mDeviceFoundReceiver);

        getPreferenceManager().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();


        Intent intent = new Intent(getActivity(), ConnectionService.class);
        intent.setAction("com.bellatra.pet.action.STOP_SCAN");
        getActivity().startService(intent);

        // The device list is cleared after scanning stops; the receiver repopulates it on the next
        // resume.
        mPreference.clear();

        Log.d(TAG, "Config pausing, resuming service");


        // Restarts the service once after the background-service setting changed, and resets the
        // flag so later pauses leave the service alone.
        if (mNeedsReset) {
            Log.d(TAG, "Resetting Service");

            //Stop background service if it is running
            getActivity().stopService(new Intent(getActivity(), ConnectionService.class));
            getActivity().startService(new Intent(getActivity(), ConnectionService.class));

            mNeedsReset = false;
        }
    }

    /**
     * We compare the sms numbers in the list preference to what is stored inside the sharedpreference store
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Keys not listed here are ignored.
        switch (key) {
            case "pref_key_sms_list":
                Log.d(TAG, "Preference " + key + " changed");

                Set<String> smsSet = sharedPrefs.getStringSet("pref_key_sms_list", new TreeSet<>());

                for (String number : smsSet) {
                    Log.d(TAG, "SharedPreference sms " + number);
                }

                // Two-way set difference: if the stored set was {A, B} and is now {B, C}, addedSet
                // is {C} and removedSet is {A}. Only those rows change, and B's row is kept.
                TreeSet<String> addedSet = new TreeSet<>(smsSet);
                addedSet.removeAll(mSmsSet);

                TreeSet<String> removedSet = new TreeSet<>(mSmsSet);
                removedSet.removeAll(smsSet);

                for (String number : addedSet) {
                    Log.d(TAG, "SharedPreference change, " + number + " was added");
                    addDeleteEntry(number);
                }

                for (String number : removedSet) {
                    Log.d(TAG, "SharedPreference change, " + number + " was removed");
                    removeDeleteEntry(number);
                }

                // The mirror is replaced only after both loops, so the next change is diffed
                // against the current contents.
                mSmsSet = smsSet;

                break;

            case "pref_key_pet_service_join_name":
            case "pref_key_pet_service_join_department":
                // Editing the name or department refreshes the join summaries and the join or
                // leave button.
                updateJoinPreference(FirebaseAuth.getInstance().getCurrentUser());
                break;

            case "pref_key_connection_service_enabled":
                // The default is true, so the warning appears only when the setting is explicitly
                // off. Both enabling and disabling flag a service restart.
                if (!sharedPrefs.getBoolean(key, true)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("Warning: If you disable background services, an alert will " +
                            "not be sent if an emergency occurs and the app is not on the screen");

                    alertDialog.setPositiveButton("Ok", null);
                    alertDialog.create().show();
                }
                mNeedsReset = true;
                break;
        }
    }


    protected void addDeleteEntry(String phoneNumber) {
        // Every row shares the list key and carries its number as the default value.
        StringSetDeletePreference sp = new StringSetDeletePreference(getActivity());
        sp.setKey("pref_key_sms_list");
        sp.setDefaultValue(phoneNumber);
        sp.setOrder(3);

        // A number added twice would overwrite its map entry and leave the first row orphaned on
        // screen; numbers come from a set, so this does not arise.
        mPreferenceMap.put(phoneNumber, sp);

        mSmsListScreen.addPreference(sp);
    }

    protected void removeDeleteEntry(String phoneNumber) {
        // The number must have been added through addDeleteEntry, or the map lookup finds no row.
        mSmsListScreen.removePreference(mPreferenceMap.get(phoneNumber));
        mPreferenceMap.remove(phoneNumber);
    }

    public class DeviceFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String macAddress =
                    intent.getStringExtra("device-address");
            String deviceName =
                    intent.getStringExtra("device-name");

            // Devices are added only when the broadcast carries both the address and the name
            // extras.
            if (deviceName != null && macAddress != null)
                mPreference.addDevice(macAddress, deviceName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "Activity result code " + requestCode);

        if (requestCode == RC_SIGN_IN) {
            // A cancelled sign-in or a missing user leaves the UI in its signed-out state.
            if (resultCode == Activity.RESULT_OK) {
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser != null) {
                    mSmsListScreen.setEnabled(false);
                    mVoiceNumberPreference.setEnabled(false);

                    Preference petServiceLogin = findPreference("pref_key_pet_service_login");
                    petServiceLogin.setTitle(R.string.pref_title_pet_service_logout);
                    petServiceLogin.setSummary(firebaseUser.getEmail());
                    updateJoinPreference(firebaseUser);
                    Log.d(TAG, "Firebase login successful for user " + firebaseUser.getEmail());
                }

            } else {
                Log.e(TAG, "Firebase login failed/cancelled: " + resultCode);
            }
        } else if (requestCode == RC_PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();

                // Only the first row of the picked phone URI is read.
                Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int numberIndex =
                            cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);

                    String number = cursor.getString(numberIndex);
                    cursor.close();

                    SharedPreferences sharedPref =
                            getPreferenceManager().getSharedPreferences();

                    SharedPreferences.Editor editor = sharedPref.edit();

                    // The stored set is copied into a new TreeSet before adding. Writing it back
                    // fires onSharedPreferenceChanged, which adds the delete row, so no row is
                    // created here directly. Picking a number already in the list leaves the set
                    // unchanged.
                    Set<String> nSet = new TreeSet<>(sharedPref.getStringSet("pref_key_sms_list", new TreeSet<>()));

                    Log.d(TAG, "Adding " + number + " to the list of numbers in pref_key_sms_list");

                    nSet.add(number);

                    Log.d(TAG, "pref_key_sms_list has " + nSet.size() + " entries");

                    editor.putStringSet("pref_key_sms_list", nSet);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Central function to change join preference UI based on firebase login and join preferences setting
     * @param user Firebase user
     */
    private void updateJoinPreference(FirebaseUser user) {
        // Signed out: the join section is disabled and the saved name and department are removed;
        // putString with null removes the key.
        if (user == null) {
            findPreference("pref_key_pet_service_join").setEnabled(false);
            findPreference("pref_key_pet_service_join").setSummary("");

            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            editor.putString("pref_key_pet_service_join_name", null);
            editor.putString("pref_key_pet_service_join_department", null);
            editor.apply();
            return;
        }

        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();

        String name = sharedPrefs.getString("pref_key_pet_service_join_name", null);
        String deptName = sharedPrefs.getString("pref_key_pet_service_join_department", null);
        String deptUid = sharedPrefs.getString("pref_key_pet_service_join_uid", null);
        Preference joinPref = findPreference("pref_key_pet_service_join");
        Preference joinPrefName = findPreference("pref_key_pet_service_join_name");
        Preference joinPrefDept = findPreference("pref_key_pet_service_join_department");
        Preference joinPrefJoinRequest = findPreference("pref_key_pet_service_join_request");

        joinPref.setEnabled(true);

        Log.d(TAG, "upateJoinPreference, name: " + name + ", deptName: " + deptName + ", deptUid: " + deptUid);

        // Summaries show the stored values, or an empty string when unset.
        if (name != null)
            joinPrefName.setSummary(name);
        else
            joinPrefName.setSummary("");

        if (deptName != null) {
            joinPrefDept.setSummary(deptName);
            joinPref.setSummary(deptName);
        }
        else {
            joinPrefDept.setSummary("");
            joinPref.setSummary("");
        }

        // Joining requires both a name and a department with no department uid yet. Once a uid
        // exists the button becomes "leave"; in every other case it is disabled.
        if (name != null && deptName != null && deptUid == null) {
            joinPrefJoinRequest.setTitle(R.string.pref_title_pet_service_join_request);
            joinPrefJoinRequest.setEnabled(true);
        }
        else if (deptUid != null) {
            joinPrefJoinRequest.setTitle(R.string.pref_title_pet_service_leave_request);
            joinPrefJoinRequest.setEnabled(true);
        }
        else {
            joinPrefJoinRequest.setEnabled(false);
        }
    }

    private void showFirebaseLogin() {
        // Offers Google and email sign-in; the result comes back to onActivityResult under
        // RC_SIGN_IN.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.EmailBuilder().build());

        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .build(),
                RC_SIGN_IN);
    }

    private void joinDepartment() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            Log.e(TAG, "Can't join department, no user logged in");
            return;
        }

        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();

        String name = sharedPrefs.getString("pref_key_pet_service_join_name", null);
        String deptName = sharedPrefs.getString("pref_key_pet_service_join_department", null);

        // Both fields must be filled; otherwise nothing is written.
        if (name == null || deptName == null) {
            Log.e(TAG, "Must fill out name and department fields before joining");
            return;
        }

        FirebaseDatabase petDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = petDatabase.getReference("/users/" + user.getUid());

        Map<String, Object> map = new HashMap<>();
        map.put("email", user.getEmail());
        map.put("name", name);
        // The "department/name" path key makes updateChildren write only that nested child,
        // leaving other fields under department, such as uid, untouched.
        map.put("department/name", deptName);

        databaseReference.updateChildren(map);

        // The toast appears immediately and does not wait for the database write to finish.
        Toast.makeText(getActivity(),
                "Department join request sent", Toast.LENGTH_LONG).show();
    }

    private void leaveDepartment() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            Log.e(TAG, "Can't leave department, no user logged in");
            return;
        }

        FirebaseDatabase petDatabase = FirebaseDatabase.getInstance();

        DatabaseReference departmentRef = petDatabase.getReference("/users/" + user.getUid() + "/department");

        // Reads the department uid once, then deletes the user's entry under that department. The
        // user's own department node is removed only if that deletion succeeds, so a failed
        // removal keeps the link.
        departmentRef.child("uid").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String uid = dataSnapshot.getValue(String.class);
                Log.d(TAG, "onDataChange: department/uid: " + uid);

                DatabaseReference dbRef =
                        petDatabase.getReference("/" + uid + "/users/" + user.getUid());
                dbRef.removeValue((DatabaseError databaseError, DatabaseReference dbReference) -> {
                    if (databaseError == null) {
                        departmentRef.removeValue();
                    }
                    else {
                        Log.d(TAG, "Department user removal failed: " + databaseError.getMessage());
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "Department check cancelled: " + databaseError.getMessage());
            }
        });
    }

    /**
     * The dialog is reused for the retry prompt, with the error text passed as its message.
     */
    private void passwordResetDialog(String title) {
        final EditText emailText = new EditText(getActivity());
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(title);
        alertDialog.setView(emailText);

        alertDialog.setPositiveButton("Ok",
                (dialog, which) -> sendPasswordReset(emailText.getText().toString()));
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.create().show();
    }

    private void sendPasswordReset(String email) {

        Log.d(TAG, "Email: " + email);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Asynchronous: on failure the dialog reopens, so the user can correct the email and
        // retry.
        auth.sendPasswordResetEmail(email)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Password reset email sent.");
                    } else {
                        String errMessage = "Failed sending password reset email.  Please check name and retry.";
                        passwordResetDialog(errMessage);
                        Log.d(TAG, "Failed sending password reset email.");
                    }
                });
    }
}
