/*
 * Shows one stored string with a delete button; pressing the button removes that string from the
 * string set kept in the shared preferences under this preference's key. The string comes in
 * through setDefaultValue, and the preference saves nothing itself; the click handler rewrites the
 * whole set.
 */
package com.bellatra.pet.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bellatra.pet.R;

import java.util.Set;
import java.util.TreeSet;

public class StringSetDeletePreference extends Preference {
    private static final String TAG = StringSetDeletePreference.class.getSimpleName();

    String value;

    public StringSetDeletePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setLayoutResource(R.layout.delete_entry);

    }
    public StringSetDeletePreference(Context context) {
        super(context);
        setPersistent(false);
        setLayoutResource(R.layout.delete_entry);

    }
    @Override
    public void setDefaultValue(Object defaultValue) {
        // The default value is the entry to show, so it must be a String or the cast fails.
        value = (String)defaultValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final TextView tv = view.findViewById(R.id.string_value);

        ImageButton delete = view.findViewById(R.id.delete_button);
        tv.setText(value);

        delete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the text as displayed, which is the value set at bind time.
                        String textValue = tv.getText().toString();
                        Log.d(TAG, "Removing sms number " + textValue);
                        // get the entries we already have
                        SharedPreferences sp = getSharedPreferences();
                        SharedPreferences.Editor se = getEditor();
                        // Edits a sorted copy rather than the stored set; removing a string that
                        // is absent writes the set back unchanged.
                        Set<String> existingSet = new TreeSet<>(sp.getStringSet(getKey(), new TreeSet<String>()));
                        existingSet.remove(textValue);
                        se.putStringSet(getKey(), existingSet);
                        se.apply();
                    }
                }
        );
    }
}
