package com.bellatra.pet;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bellatra.pet.fragments.ConfigFragment;

/**
 * Settings screen started from MainActivity's action bar. It hosts ConfigFragment, a framework
 * PreferenceFragment, as its whole content.
 */
public class ConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ConfigFragment())
                    .commit();
        }
    }
}
