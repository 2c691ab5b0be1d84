/*
 * Turns device events into SMS messages sent through the Twilio REST API. Each event handler
 * builds its text from string resources and the stored user name, then hands it to sendMessage.
 * sendMessage reads the account id, sender number and auth token from shared preferences and
 * normalizes each recipient from getSmsSet to E.164. It then queues one form POST per recipient on
 * the Volley queue created in the constructor. Requests run asynchronously, so the handlers return
 * before anything is delivered, and results are only logged.
 */
package com.bellatra.pet.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bellatra.pet.PETDevice;
import com.bellatra.pet.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TwilioActionHandler extends DeviceActionHandler {
    private static final String TAG = "PET::TwilioActHandler";
    /**
     * One queue per handler; every outgoing SMS request goes through it.
     */
    private RequestQueue mQueue;

    public TwilioActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
        mQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void onDeviceEmergency(PETDevice device, Location location) {
        // Defaults to an empty string so the template still formats when no name has been saved.
        String name = mSharedPreferences.getString("pref_key_name", "");
        String messageText = mContext.getString(R.string.sms_text, name);

        // With no location fix the message ends with the unknown-location text instead of a map
        // link.
        if (location != null) {
            messageText += mContext.getString(R.string.sms_url,
                    location.getLatitude(), location.getLongitude());
        }
        else {
            messageText += mContext.getString(R.string.location_unknown);
        }
        sendMessage(messageText);
    }


    @Override
    public void onUpdateLocation(Location location) {
        String messageText = mContext.getString(R.string.sms_update_text);
        // Unlike the emergency path there is no null check, so the caller must pass a non-null
        // location.
        messageText += mContext.getString(R.string.sms_url,
                location.getLatitude(), location.getLongitude());

        sendMessage(messageText);
    }

    @Override
    public void onUpdateHeartrate(int heartRate) {
        String name = mSharedPreferences.getString("pref_key_name", "");
        sendMessage(mContext.getString(R.string.sms_text_hrm, name, heartRate));
    }

    private void sendMessage (final String body) {
        final String accountId = mSharedPreferences.getString("pref_key_twilio_accountid", null);
        final String fromNumber = mSharedPreferences.getString("pref_key_twilio_number", null);
        final String authToken = mSharedPreferences.getString("pref_key_twilio_token", null);


        // If any of the three credentials is unset, nothing is queued and nothing is logged.
        if (accountId == null || fromNumber == null || authToken == null) {
            return;
        }

        Log.d(TAG, "Will send messages using twilio account");

        // The account id becomes its own path segment; appendPath percent-encodes it.
        Uri url = new Uri.Builder()
                .scheme("https")
                .authority("api.twilio.com")
                .appendPath("2010-04-01")
                .appendPath("Accounts")
                .appendPath(accountId)
                .appendPath("Messages")
                .build();

        Set<String> smsSet = getSmsSet();

        // A null set from getSmsSet means there are no recipients to send to.
        if (smsSet == null)
            return;

        for (String phoneNumber : smsSet) {
            if (!phoneNumber.isEmpty()) {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                String formattedPhoneNumber;

                try {
                    // The default locale's country is the region for numbers written without a
                    // leading "+", e.g. with country "US", "(555) 123-4567" formats to
                    // "+15551234567".
                    Phonenumber.PhoneNumber pn = phoneNumberUtil.parse(phoneNumber,
                            Locale.getDefault().getCountry());

                    formattedPhoneNumber = phoneNumberUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);

                } catch (NumberParseException e) {
                    // An unparseable entry is skipped; the remaining numbers are still sent.
                    Log.e(TAG, "Not a valid phone number: " + phoneNumber);
                    continue;
                }

                Log.d(TAG, "Sending Twilio SMS Text to " + formattedPhoneNumber);

                // Success and failure are only logged; there is no retry and no result reaches the
                // caller.
                StringRequest postRequest = new StringRequest(Request.Method.POST,
                        url.toString(),
                        response -> Log.d(TAG, "Twilio Post Response: " + response),
                        error -> Log.e(TAG, "Twilio Post Response error: " + error.getMessage())) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> pairs = new HashMap<>();
                        // HTTP Basic auth over "accountId:authToken"; NO_WRAP keeps Base64 from
                        // adding a newline, which would corrupt the header value.
                        pairs.put("Authorization",
                                "Basic " + Base64.encodeToString((accountId + ":" + authToken).getBytes(), Base64.NO_WRAP));
                        return pairs;
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> pairs = new HashMap<>();

                        // Volley sends these pairs as a form-encoded POST body.
                        pairs.put("From", fromNumber);
                        pairs.put("To", formattedPhoneNumber);
                        pairs.put("Body", body);
                        return pairs;
                    }
                };

                mQueue.add(postRequest);
            }
        }
    }
}
