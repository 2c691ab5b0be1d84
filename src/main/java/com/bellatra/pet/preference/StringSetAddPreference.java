/*
 * Adds the text typed in the edit dialog to a string set kept in the shared preferences under this
 * preference's key, on a positive close only.
 */
package com.bellatra.pet.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public class StringSetAddPreference extends EditTextPreference {
    private static final String TAG = StringSetAddPreference.class.getSimpleName();

    public StringSetAddPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The key holds a string set, so the typed text itself must not be saved as a plain
        // string.
        setPersistent(false);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // get the entries we already have
            SharedPreferences sp = getSharedPreferences();
            SharedPreferences.Editor se = sp.edit();
            // Works on a sorted copy, since the stored set may not be changed in place; adding an
            // entry that is already there leaves the set unchanged.
            Set<String> existingSet = new TreeSet<>(sp.getStringSet(getKey(), new TreeSet<String>()));
            Log.d(TAG, "Adding " + getEditText().getText().toString() + " to the list of numbers in " + getKey());
            existingSet.add(getEditText().getText().toString());
            Log.d(TAG, getKey() + " has " + existingSet.size() + " entries");
            se.putStringSet(getKey(), existingSet);
            se.apply();
        }
    }
}
