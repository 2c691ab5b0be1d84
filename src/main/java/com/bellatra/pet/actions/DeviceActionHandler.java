/*
 * Base for handlers that react to device events: each event method is an empty hook for subclasses
 * to override, and the constructor keeps the context and shared preferences they read their
 * settings from.
 */
package com.bellatra.pet.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bellatra.pet.PETDevice;

import java.util.Set;

/** This class provides an interface for various device actions that are called based on device events */
public class DeviceActionHandler
{
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;

    public DeviceActionHandler(Context context, SharedPreferences sharedPreferences)
    {
        mContext = context;
        mSharedPreferences = sharedPreferences;
    }

    /**
     * Uses the list under the first key and reads the plain SMS list key only when the first is
     * absent; the result is null when neither is stored, and callers test for that.
     */
    protected Set<String> getSmsSet()
    {
        Set<String> smsSet = mSharedPreferences.getStringSet("pref_key_firebase_sms_list", null);
        if(smsSet == null) {
            smsSet = mSharedPreferences.getStringSet("pref_key_sms_list", null);
        }

        return smsSet;
    }

    public void onDevicesConnected()
    {

    }

    public void onDevicesDisconnected()
    {

    }

    public void onDeviceEmergency(PETDevice device, Location location)
    {

    }

    public void onDeviceBattery(int percent)
    {

    }

    public void onUpdateLocation(Location location)
    {

    }

    public void onUpdateHeartrate(int heartrate)
    {

    }

    public void onCancelEmergency()
    {

    }
}
