/*
 * Sends emergency, location and heart rate messages to the Sprint messaging endpoint over HTTPS
 * when a Sprint username and password are stored. Each event builds its text and passes it to
 * sendMessage, which writes one XML TELEMESSAGE holding the login, the text and one
 * DEVICE_INFORMATION entry per parsed number, then posts it as application/xml on a Volley queue.
 * The document is written in three try blocks that must run in order, because the serializer keeps
 * the tags opened by one block for the next. The response or error is only logged.
 */
package com.bellatra.pet.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bellatra.pet.PETDevice;
import com.bellatra.pet.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/** This class handles sprint emergency messages via the sprint api */
public class SprintActionHandler extends DeviceActionHandler {
    private static final String TAG = "PET::SprintActHandler";

    /**
     * Created once in the constructor and reused for every post.
     */
    private RequestQueue mQueue;

    public SprintActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);
        mQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void onDeviceEmergency(PETDevice device, Location location) {
        String name = mSharedPreferences.getString("pref_key_name", "");
        String text = mContext.getString(R.string.sms_text, name);
        if(location != null) {
            text += mContext.getString(R.string.sms_url, location.getLatitude(), location.getLongitude());
        } else {
            text += mContext.getString(R.string.location_unknown);
        }
        sendMessage(text);
    }

    @Override
    public void onUpdateLocation(Location loc) {
        // loc is dereferenced, so a location must be passed.
        String text = mContext.getString(R.string.sms_update_text) + mContext.getString(R.string.sms_url, loc.getLatitude(), loc.getLongitude());
        sendMessage(text);
    }

    @Override
    public void onUpdateHeartrate(int rate) {

        String name = mSharedPreferences.getString("pref_key_name", "");

        String text = mContext.getString(R.string.sms_text_hrm, name, rate);
        sendMessage(text);
    }

    private void sendMessage(String text) {
        String username = mSharedPreferences.getString("pref_key_sprint_username", null);
        String password = mSharedPreferences.getString("pref_key_sprint_password", null);

        // If we are going to use a sprint account
        if(username != null && password != null) {

            Log.d(TAG, "Will send messages using sprint account");

            Uri apiUri = new Uri.Builder().scheme("https").authority("emg.sprint.com")
                    .appendPath("partners").appendPath("xmlMessage.jsp").build();

            // The serializer and writer carry over all three try blocks; the first block ends with
            // USER_TO and CIML still open so recipients can be written inside them.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", false);
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

                serializer.startTag("", "TELEMESSAGE");
                serializer.startTag("", "TELEMESSAGE_CONTENT");
                serializer.startTag("", "MESSAGE");

                serializer.startTag("", "MESSAGE_INFORMATION");
                serializer.startTag("", "SUBJECT");
                // An empty SUBJECT element is written.
                serializer.text("");
                serializer.endTag("", "SUBJECT");
                serializer.endTag("", "MESSAGE_INFORMATION");

                serializer.startTag("", "USER_FROM");
                serializer.startTag("", "CIML");
                serializer.startTag("", "NAML");
                serializer.startTag("", "LOGIN_DETAILS");
                serializer.startTag("", "USER_NAME");
                // XmlSerializer.text escapes markup characters, so a username, password or message
                // holding < or & keeps the document well-formed.
                serializer.text(username);
                serializer.endTag("", "USER_NAME");
                serializer.startTag("", "PASSWORD");
                serializer.text(password);
                serializer.endTag("", "PASSWORD");
                serializer.endTag("", "LOGIN_DETAILS");
                serializer.endTag("", "NAML");
                serializer.endTag("", "CIML");
                serializer.endTag("", "USER_FROM");

                serializer.startTag("", "MESSAGE_CONTENT");
                serializer.startTag("", "TEXT_MESSAGE");
                serializer.startTag("", "MESSAGE_INDEX");
                // The only message in the document is at index 0.
                serializer.text("0");
                serializer.endTag("", "MESSAGE_INDEX");
                serializer.startTag("", "TEXT");
                serializer.text(text);
                serializer.endTag("", "TEXT");
                serializer.endTag("", "TEXT_MESSAGE");
                serializer.endTag("", "MESSAGE_CONTENT");

                serializer.startTag("", "USER_TO");
                serializer.startTag("", "CIML");

            } catch (IOException e) {
                Log.e(TAG, "Error creating sprint xml message: "+e.getMessage());
                // Returning here stops before any request is queued.
                return;
            }



            Set<String> smsSet = getSmsSet();
            // Nothing has been sent yet, so the half-written document is simply dropped.
            if(smsSet == null) {
                Log.e(TAG, "No SMS numbers set");
                return;
            }


            // If every number is empty or fails to parse, the document still goes out with an
            // empty CIML under USER_TO.
            for(String num : smsSet) {
                if (!num.isEmpty()) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    PhoneNumber phoneNumber = null;
                    String formatted;
                    try {
                        // Numbers without a leading "+" are read as national numbers of the device
                        // locale's country; with country "US", "202 555 0123" becomes
                        // "+12025550123".
                        phoneNumber = phoneUtil.parse(num, Locale.getDefault().getCountry());
                        formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } catch (NumberParseException e) {
                        Log.e(TAG, "Not a valid phone number: "+num);
                        // A number that cannot be parsed is logged and skipped; the remaining
                        // numbers still get entries.
                        continue;
                    }

                    // DEVICE_VALUE below receives the E.164 form, as Twilio's To field does.
                    Log.d(TAG, "Sending Sprint SMS Text to "+formatted);

                    try {
                        serializer.startTag("", "DEVICE_INFORMATION");
                        serializer.startTag("", "DEVICE_TYPE");
                        // DEVICE_TYPE carries its value in an attribute of the same name and has
                        // no text.
                        serializer.attribute("", "DEVICE_TYPE", "SMS");
                        serializer.endTag("", "DEVICE_TYPE");
                        serializer.startTag("", "DEVICE_VALUE");
                        serializer.text(formatted);
                        serializer.endTag("", "DEVICE_VALUE");
                        serializer.endTag("", "DEVICE_INFORMATION");
                    } catch (IOException e) {
                        Log.e(TAG, "Error creating Sprint xml doc: " + e.getMessage());
                        // Returning here drops the whole send, including numbers already written.
                        return;
                    }
                }


            }

            try {
                serializer.endTag("", "CIML");
                serializer.endTag("", "USER_TO");

                serializer.endTag("", "MESSAGE");
                serializer.endTag("", "TELEMESSAGE_CONTENT");
                // VERSION is written after TELEMESSAGE_CONTENT closes, inside TELEMESSAGE.
                serializer.startTag("", "VERSION");
                serializer.text("1.6");
                serializer.endTag("", "VERSION");
                serializer.endTag("", "TELEMESSAGE");

                serializer.endDocument();

            } catch (IOException e) {
                Log.e(TAG, "Error creating Sprint xml doc: " + e.getMessage());
                return;
            }



            // endDocument flushes the serializer, so the writer holds the full document only from
            // here on.
            final String body = writer.toString();
            // The body holds the account credentials, so only its size is logged
            Log.d(TAG, "Sending xml message of " + body.length() + " chars");

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, apiUri.toString(),
                    response -> Log.d(TAG, "Sprint Post Response: " + response),
                    error -> Log.e(TAG, "Sprint Post Response error: "+error.getMessage())) {

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // getBytes uses the platform default charset, which is UTF-8 on Android and
                    // matches the encoding declared by startDocument.
                    return body.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    // Volley sends this value as the request's Content-Type header.
                    return "application/xml";
                }
            };

            // Add the request to the RequestQueue.
            mQueue.add(stringRequest);


        }
    }
}
