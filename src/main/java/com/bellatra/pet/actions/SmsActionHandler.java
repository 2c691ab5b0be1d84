/*
 * Sends emergency, location and heart rate texts straight from the phone with SmsManager to each
 * non-empty number in the stored SMS list. Each handler first checks that neither a Twilio account
 * id nor a Sprint username is stored, so these texts go out only when no API account is set up.
 * Numbers are reduced to digits and "+" before sending, and a null list from getSmsSet means
 * nothing is sent.
 */
package com.bellatra.pet.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.SmsManager;
import android.util.Log;

import com.bellatra.pet.PETDevice;
import com.bellatra.pet.R;

import java.util.Set;

/** This handles the action of sending sms messages if the Sprint or Twilio apis are not selected */
public class SmsActionHandler extends DeviceActionHandler {
    private static final String TAG = "PET::SmsActionHandler";

    public SmsActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
    }

    @Override
    public void onDeviceEmergency(PETDevice device, Location location) {

        // If we are going to use the sms messages commands rather than our sprint api
        if(mSharedPreferences.getString("pref_key_twilio_accountid", null) == null &&
                mSharedPreferences.getString("pref_key_sprint_username", null) == null) {
            String name = mSharedPreferences.getString("pref_key_name", "");
            String additional = mSharedPreferences.getString("pref_key_additional", "");

            Set<String> smsSet = getSmsSet();
            if(smsSet != null) {
                // One SmsManager serves both loops below.
                SmsManager smsMgr = SmsManager.getDefault();
                for (String num : smsSet) {
                    if (!num.isEmpty()) {
                        Log.d(TAG, "Sending SMS Text to " + num);
                        // The text is rebuilt for each number from the user's name, then gets
                        // either the map link with latitude and longitude or the unknown-location
                        // text.
                        String text = mContext.getString(R.string.sms_text, name);
                        if (location != null) {
                            text += mContext.getString(R.string.sms_url, location.getLatitude(), location.getLongitude());
                        } else {
                            text += mContext.getString(R.string.location_unknown);
                        }
                        // Numbers are reduced to digits and "+", so separators are dropped
                        // before sending and an international prefix is kept.
                        smsMgr.sendTextMessage(num.replaceAll("[^+\\d]",""), null, text, null, null);
                    }
                }
                // The extra text goes out as a separate message after all alerts, so each number
                // then gets two texts; a list of three numbers gives six messages. Null sent and
                // delivery intents mean no send status is returned.
                if (!additional.isEmpty()) {
                    for (String num : smsSet) {
                        if (!num.isEmpty()) {
                            smsMgr.sendTextMessage(num.replaceAll("[^+\\d]",""), null, additional, null, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateLocation(Location loc) {
        // If we are going to use the sms messages commands rather than our sprint api
        if(mSharedPreferences.getString("pref_key_twilio_accountid", null) == null &&
                mSharedPreferences.getString("pref_key_sprint_username", null) == null) {


            Set<String> smsSet = getSmsSet();
            if(smsSet != null) {
                for (String num : smsSet) {
                    if (!num.isEmpty()) {
                        Log.d(TAG, "Sending SMS Text to " + num);
                        SmsManager smsMgr = SmsManager.getDefault();
                        // loc is dereferenced here, so callers must pass a location; unlike
                        // onDeviceEmergency there is no unknown-location wording.
                        String text = mContext.getString(R.string.sms_update_text) + mContext.getString(R.string.sms_url, loc.getLatitude(), loc.getLongitude());
                        smsMgr.sendTextMessage(num.replaceAll("[^+\\d]",""), null, text, null, null);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateHeartrate(int rate) {
        // If we are going to use the sms messages commands rather than our sprint api
        if(mSharedPreferences.getString("pref_key_twilio_accountid", null) == null &&
                mSharedPreferences.getString("pref_key_sprint_username", null) == null) {
            String name = mSharedPreferences.getString("pref_key_name", "");


            Set<String> smsSet = getSmsSet();
            if(smsSet != null) {
                for (String num : smsSet) {
                    if (!num.isEmpty()) {
                        Log.d(TAG, "Sending SMS Text to " + num);
                        SmsManager smsMgr = SmsManager.getDefault();
                        // The resource is formatted with the name and the rate as its two
                        // arguments.
                        String text = mContext.getString(R.string.sms_text_hrm, name, rate);
                        smsMgr.sendTextMessage(num.replaceAll("[^+\\d]",""), null, text, null, null);

                    }
                }
            }
        }
    }
}
