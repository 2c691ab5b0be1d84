/*
 * On an emergency, dials the voice number saved in preferences by starting an ACTION_CALL
 * activity, and does nothing when no number is stored or the CALL_PHONE permission is not granted.
 */
package com.bellatra.pet.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.bellatra.pet.PETDevice;

/** This handles the action of calling the voice emergency number */
public class PhoneActionHandler extends DeviceActionHandler {
    private static final String TAG = "PET::PhoneActionHandler";


    public PhoneActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
    }

    @Override
    public void onDeviceEmergency(PETDevice device, Location location) {
        String voiceNumber = mSharedPreferences.getString("pref_key_voice_number", "");

        if(!voiceNumber.isEmpty()) {
            Log.d(TAG, "Calling "+voiceNumber);
            // Every character but digits and "+" is removed, so an international prefix is kept.
            // For example, "+1 (555) 010-0000" dials "+15550100000".
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+voiceNumber.replaceAll("[^+\\d]","")));
            // NEW_TASK is required to start an activity from a context that is not itself an
            // activity.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When the permission is denied the call is skipped with no further notice; only the
            // debug log above shows the attempt.
            if(mContext.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                mContext.startActivity(callIntent);
            }

        }
    }
}
