package com.bellatra.pet;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every text that SmsManager sends, as "number: text". Set for all tests in
 * robolectric.properties, since SmsManager keeps its default instance, and so its shadow.
 */
@Implements(SmsManager.class)
public class RecordingSmsManager extends ShadowSmsManager {
    static final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String destination, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        sent.add(destination + ": " + text);
    }
}
