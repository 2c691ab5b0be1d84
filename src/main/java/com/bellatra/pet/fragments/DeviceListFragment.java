/*
 * Shows the status of the paired device: user name, device id, connection state, battery level and
 * emergency state. A button sends CLEAR_EMERGENCY to ConnectionService. Other code calls the
 * public setters, and each returns early while its views are still null, so updates made before
 * onCreateView are dropped rather than queued.
 */
package com.bellatra.pet.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellatra.pet.ConnectionService;
import com.bellatra.pet.R;

public class DeviceListFragment extends Fragment {
    private TextView mUserName;
    private TextView mId;
    private TextView mConnectionStatus;
    private TextView mBatteryStatus;
    private TextView mEmergencyStatus;
    private Button mClearEmergencyButton;

    private int defaultColor;
    private int alertColor;

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.device_info_list, container, false);

        mUserName = root.findViewById(R.id.name_text);
        mConnectionStatus = root.findViewById(R.id.connectionText);
        mId = root.findViewById(R.id.device_id);
        mBatteryStatus = root.findViewById(R.id.battery_status);
        mEmergencyStatus = root.findViewById(R.id.emergency_status);
        mClearEmergencyButton = root.findViewById(R.id.clear_button);
        mClearEmergencyButton.setOnClickListener((View v) -> sendClearEmergency());

        // Captures the layout's normal text color so the emergency status can switch back from
        // red.
        defaultColor = mId.getCurrentTextColor();
        alertColor = Color.RED;

        // Uses the saved name, or the new_user string when none is stored.
        String username = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("pref_key_name", getString(R.string.new_user));

        setName(username);

        return root;
    }


    public void setBattery(int battery) {
        if (mBatteryStatus == null) return;

        // -1 means the battery level is unknown
        if (battery == -1) {
            mBatteryStatus.setText(R.string.status_unknown);
        }
        else {
            mBatteryStatus.setText(String.valueOf(battery));
        }
    }


    public void setEmergency(int status) {
        if (mEmergencyStatus == null) return;

        // -1 means the emergency state is unknown
        if (status == -1) {
            mEmergencyStatus.setText(R.string.status_unknown);
            mEmergencyStatus.setTextColor(defaultColor);
        }
        else {
            // A status of 0 shows OK in the default color; any other value except -1 shows the
            // emergency text in red.
            mEmergencyStatus.setText(status == 0 ? R.string.status_ok : R.string.status_emergency);
            mEmergencyStatus.setTextColor(status == 0 ? defaultColor : alertColor);
        }
    }


    public void setDeviceId(String id) {
        if (mId == null) return;

        // An empty id leaves the previously shown id in place.
        if (!id.equals("")) mId.setText(id);
    }

    public void setConnected(boolean connected) {
        if(mConnectionStatus == null || mEmergencyStatus == null) return;

        if (connected){
            mConnectionStatus.setText(R.string.connected_status);
        } else {
            mConnectionStatus.setText(R.string.disconnected_status);
        }
    }

    public void setName(String name) {
        if (mUserName == null) return;

        mUserName.setText(name);
    }


    private void sendClearEmergency() {
        // The service handles this action; the fragment does not update its own emergency display
        // here.
        Intent intent = new Intent(getContext(), ConnectionService.class);
        intent.setAction("com.bellatra.pet.action.CLEAR_EMERGENCY");
        getContext().startService(intent);
    }
}
