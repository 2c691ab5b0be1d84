package com.bellatra.pet.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellatra.pet.MainActivity;
import com.bellatra.pet.R;

public class VersionFragment extends Fragment {
    private TextView address;
    private TextView swVersion;
    private TextView hwVersion;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.version_viewer,
                container, false);

        TextView tv = rootView.findViewById(R.id.software_version_text);
        tv.setText(MainActivity.PET_VERSION);

        address = rootView.findViewById(R.id.bluetooth_address);

        swVersion = rootView.findViewById(R.id.sw_version);

        hwVersion = rootView.findViewById(R.id.hw_version);
        // read the address
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to the "unknown" text when no device has been stored yet. The value is stored
        // as "address--name"; only the address is shown.
        String deviceAddress = prefs.getString("pref_key_device", getString(R.string.status_unknown));
        setAddress(deviceAddress.split("--")[0]);


        return rootView;
    }


    public void setConnected(boolean connected) {
        // The views only exist once onCreateView has run, and all three are found together, so one
        // check covers them. Connecting changes nothing here; the values then come through the
        // setters.
        if (address == null) {
            return;
        }
        if (!connected) {
            address.setText(R.string.status_unknown);
            swVersion.setText(R.string.status_unknown);
            hwVersion.setText(R.string.status_unknown);
        }
    }

    public void setAddress(String text) {
        // Null leaves the current text in place. Like the other setters, a no-op until the view
        // has been created.
        if (text == null || address == null) {
            return;
        }
        address.setText(text);
    }

    public void setSoftware(String text) {
        // These setters are no-ops until the view has been created.
        if (swVersion != null) {
            swVersion.setText(text);
        }
    }
    public void setHardware(String text) {
        if (hwVersion != null) {
            hwVersion.setText(text);
        }
    }
}
