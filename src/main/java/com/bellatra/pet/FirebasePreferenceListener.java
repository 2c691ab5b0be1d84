/*
 * Keeps an Android shared preferences file in step with the signed-in user's record in a Firebase
 * Realtime Database and with their department's settings. The auth listener registered by start()
 * reacts to login and logout; on login it follows /users/<uid>, and that record's listener stores
 * the user's name, department name and department uid. When the uid is new, a second listener
 * follows /<uid>/settings and copies its settings groups into preferences or removes the absent
 * ones. A department name without a uid posts a notification that access is pending, which is
 * cancelled once a uid arrives. Logout or stop() detaches the database listeners, and logout also
 * clears every department key.
 */
package com.bellatra.pet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Set;
import java.util.TreeSet;

/**
 * FirebasePreferenceListener registers listeners with Firebase to get preference data;
 * FirebaseAuth listens for user login and log out, upon which we will register for database
 * updates to get the current department settings from Firebase and load them into the
 * given shared preferences.
 */

public class FirebasePreferenceListener {

    private static final String TAG = "PET::FirebasePListener";

    /**
     * Used both to post and to cancel the pending-access notification, so the two calls must share
     * this value.
     */
    private static final int DEPARTMENT_NOTIFICATION_ID = 2;

    private Context mContext;
    /**
     * One editor created in the constructor is shared by all callbacks; nothing is written until a
     * callback calls apply().
     */
    private SharedPreferences.Editor mPreferencesEditor;
    private NotificationManager mNotificationManager;
    /**
     * Set when the pending-access notification is posted and nulled when it is cancelled, so it
     * doubles as a flag that stops the notification being posted twice.
     */
    private NotificationCompat.Builder mBuilder;

    private FirebaseAuth mAuth;
    /**
     * Last user the auth listener acted on, compared by reference with each new current user.
     */
    private FirebaseUser mUser;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private FirebaseDatabase mDatabase;
    /**
     * Nulled by stopDatabaseListener(), which the auth listener checks to follow the same user
     * again after a stop() and start().
     */
    private DatabaseReference mUserRef;
    private DatabaseReference mDeptRef;
    private ValueEventListener mUserDataListener;
    private ValueEventListener mDeptDataListener;

    /**
     * Uid of the department whose settings are followed; an incoming uid equal to this attaches no
     * second listener.
     */
    private String mDeptUid;

    /**
     * Sets up the auth and database listeners. The auth listener only acts when the
     * current user differs from the last one seen, or when stop() dropped that user's
     * database listener, so repeated auth callbacks for a followed user are ignored.
     */
    public FirebasePreferenceListener(Context context, SharedPreferences preferences) {
        Log.d(TAG, "Constructor called");
        mAuth = FirebaseAuth.getInstance();
        mUser = null;

        mDatabase = FirebaseDatabase.getInstance();

        mPreferencesEditor = preferences.edit();
        mBuilder = null;

        mContext = context;

        mAuthListener = firebaseAuth -> {
            // Reference comparison against the last user seen; the same user is followed again
            // once stop() has dropped its listener. The else branch runs only when the current
            // user is null, so mUser is non-null there and its email can be read.
            if (firebaseAuth.getCurrentUser() != mUser || (mUser != null && mUserRef == null)) {
                if (firebaseAuth.getCurrentUser() != null) {
                    mUser = firebaseAuth.getCurrentUser();
                    Log.d(TAG, "User " + mUser.getEmail() + " logged in");
                    // mUser must be assigned first because startDatabaseListener() reads it and
                    // returns early when it is null.
                    startDatabaseListener();
                } else {
                    Log.d(TAG, "User " + mUser.getEmail() + " logged out");
                    mUser = null;
                    // Listeners are removed before the keys are cleared, so no later snapshot from
                    // the old references writes them back.
                    stopDatabaseListener();
                    clearDepartmentPrefs();
                }
            }
        };

        // Each group is written whole when its node exists and removed whole when it does not;
        // inside a present group a missing sub-key gives null from getValue().
        mDeptDataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Department settings update");

                if (dataSnapshot.child("twilio").exists()) {
                    Log.d(TAG, "Updating twilio settings");
                    mPreferencesEditor.putString("pref_key_twilio_accountid",
                            dataSnapshot.child("twilio/accountID").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_twilio_number",
                            dataSnapshot.child("twilio/number").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_twilio_token",
                            dataSnapshot.child("twilio/token").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing twilio settings");
                    mPreferencesEditor.remove("pref_key_twilio_accountid");
                    mPreferencesEditor.remove("pref_key_twilio_number");
                    mPreferencesEditor.remove("pref_key_twilio_token");
                }

                if (dataSnapshot.child("sprint").exists()) {
                    Log.d(TAG, "Updating sprint settings");
                    mPreferencesEditor.putString("pref_key_sprint_username",
                            dataSnapshot.child("sprint/username").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_sprint_password",
                            dataSnapshot.child("sprint/password").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing sprint settings");
                    mPreferencesEditor.remove("pref_key_sprint_username");
                    mPreferencesEditor.remove("pref_key_sprint_password");
                }

                if (dataSnapshot.child("datagate").exists()) {
                    Log.d(TAG, "Updating datagate settings");
                    mPreferencesEditor.putString("pref_key_datagate_address",
                            dataSnapshot.child("datagate/address").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_datagate_port",
                            dataSnapshot.child("datagate/port").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing datagate settings");
                    mPreferencesEditor.remove("pref_key_datagate_address");
                    mPreferencesEditor.remove("pref_key_datagate_port");
                }

                if (dataSnapshot.child("smsRecipients").exists()) {
                    Log.d(TAG, "Updating SMS Recipients from firebase list");
                    // TreeSet sorts and drops duplicates, so children "+2", "+1", "+2" are stored
                    // as {"+1", "+2"}.
                    Set<String>set = new TreeSet<String>();
                    for (DataSnapshot child : dataSnapshot.child("smsRecipients").getChildren())
                        set.add(child.getValue(String.class));
                    mPreferencesEditor.putStringSet("pref_key_firebase_sms_list", set);
                } else {
                    Log.d(TAG, "Removing SMS Recipients from firebase list");
                    mPreferencesEditor.remove("pref_key_firebase_sms_list");
                }

                if (dataSnapshot.child("voiceNumber").exists()) {
                    Log.d(TAG, "Updating Voice Call number: " + dataSnapshot.child("voiceNumber").getValue(String.class));
                    mPreferencesEditor.putString("pref_key_voice_number",
                            dataSnapshot.child("voiceNumber").getValue(String.class));
                } else {
                    Log.d(TAG, "Removing Voice Call number");
                    mPreferencesEditor.remove("pref_key_voice_number");
                }

                // One apply() writes all five groups together after the snapshot is fully read.
                mPreferencesEditor.apply();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Database settings listener cancelled");
            }
        };

        mUserDataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //User no longer has department; remove listener
                if (!dataSnapshot.child("department/uid").exists() && mDeptRef != null) {
                    mDeptRef.removeEventListener(mDeptDataListener);
                    mDeptRef = null;
                    // Forgotten so that a later grant of the same uid counts as new.
                    mDeptUid = null;
                    clearDepartmentPrefs();
                    return;
                }

                // Each of these is null when its child is absent.
                String joinName = dataSnapshot.child("name").getValue(String.class);
                String joinDepartment = dataSnapshot.child("department/name").getValue(String.class);
                String joinUID = dataSnapshot.child("department/uid").getValue(String.class);
                Log.d(TAG, "onDataChange: Setting preferences for name: " + joinName + ", deptName: " + joinDepartment + ", deptUid: " + joinUID);
                mPreferencesEditor.putString("pref_key_pet_service_join_name", joinName);
                mPreferencesEditor.putString("pref_key_pet_service_join_department", joinDepartment);
                mPreferencesEditor.putString("pref_key_pet_service_join_uid", joinUID);
                mPreferencesEditor.apply();

                //User has new department, so we set a ValueEventListener to get settings from the dept database
                if (joinUID != null && !joinUID.equals(mDeptUid)) {
                    Log.d(TAG, "New department:" + joinUID);
                    mDeptUid = joinUID;

                    mDeptRef = mDatabase.getReference("/" + mDeptUid + "/settings");
                    if (mDeptRef == null) {
                        Log.e(TAG, "Can't get reference to dept /" + mDeptUid + "/settings in database");
                    } else {
                        Log.d(TAG, "Listening for changes on " + mDeptRef.getKey());
                        mDeptRef.addValueEventListener(mDeptDataListener);
                    }

                    //User has been granted department permissions; remove pending notification
                    if (mBuilder != null) {
                        mNotificationManager.cancel(DEPARTMENT_NOTIFICATION_ID);
                        mBuilder = null;
                    }

                } else if (joinUID == null && mBuilder == null && joinDepartment != null && !joinDepartment.isEmpty()) {
                    //User has applied for department permissions, but this has not been
                    // approved. Show notification in user's status bar
                    Log.d(TAG, "Building notification for department access.");
                    mDeptUid = null;

                    // The manager is fetched here and kept in the field so the uid branch can
                    // later cancel through it.
                    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent resultIntent = new Intent(mContext, MainActivity.class);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, 0);

                    mBuilder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.mipmap.vest_launcher)
                            .setOnlyAlertOnce(true)
                            .setContentTitle(mContext.getString(R.string.notification_title))
                            .setContentText("Waiting on administrators to grant department access.")
                            .setContentIntent(resultPendingIntent);

                    // Persistent while the connection service is enabled
                    if (preferences.getBoolean("pref_key_connection_service_enabled", true))
                        mBuilder.setOngoing(true);

                    mNotificationManager.notify(DEPARTMENT_NOTIFICATION_ID, mBuilder.build());
                } else if (joinUID == null) {
                    mDeptUid = null;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "User data listener cancelled: " + databaseError.getMessage());
            }
        };
    }

    /**
     * Firebase also calls the auth listener with the current state when it is added, so an already
     * signed-in user is followed straight away.
     */
    public void start() {
        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * Detaches database listeners but keeps mUser and the stored preferences; after a later
     * start() the auth listener sees mUserRef null and follows the same user again.
     */
    public void stop() {
        stopDatabaseListener();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Does nothing when no user is signed in.
     */
    private void startDatabaseListener() {
        if (mUser == null)
            return;

        // The user's record path is built from their auth uid, so each account reads only its own
        // node.
        mUserRef = mDatabase.getReference("/users/" + mUser.getUid());
        if (mUserRef == null) {
            Log.e(TAG, "Can't get reference to /users/" + mUser.getUid() + " in database");
        } else {
            Log.d(TAG, "Start User database listener.");
            mUserRef.addValueEventListener(mUserDataListener);
        }
    }

    /**
     * Both references are nulled after removal, so a second call, or a later logout, removes
     * nothing twice. The department uid is forgotten too, so the next start copies its settings
     * again.
     */
    private void stopDatabaseListener() {
        if (mUserRef != null)
            mUserRef.removeEventListener(mUserDataListener);
        if (mDeptRef != null)
            mDeptRef.removeEventListener(mDeptDataListener);

        mUserRef = null;
        mDeptRef = null;
        mDeptUid = null;
    }

    /** Remove all preferences related to department settings in Firebase. */
    private void clearDepartmentPrefs() {
        mPreferencesEditor.remove("pref_key_twilio_accountid");
        mPreferencesEditor.remove("pref_key_twilio_number");
        mPreferencesEditor.remove("pref_key_twilio_token");

        mPreferencesEditor.remove("pref_key_sprint_username");
        mPreferencesEditor.remove("pref_key_sprint_password");

        mPreferencesEditor.remove("pref_key_datagate_address");
        mPreferencesEditor.remove("pref_key_datagate_port");

        mPreferencesEditor.remove("pref_key_firebase_sms_list");
        mPreferencesEditor.remove("pref_key_voice_number");

        mPreferencesEditor.remove("pref_key_pet_service_join_name");
        mPreferencesEditor.remove("pref_key_pet_service_join_department");
        mPreferencesEditor.remove("pref_key_pet_service_join_uid");
        mPreferencesEditor.apply();
    }

}
