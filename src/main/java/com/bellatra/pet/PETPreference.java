/*
 * A dialog preference that lets the user pick one device from a single-choice list and stores the
 * pick as a string of the form address--name. Rows are kept in mDevices, a list of maps with
 * "name" and "address" keys, which mDeviceAdapter shows in a ListView made each time the dialog
 * opens; other code fills the list through addDevice and resets it through clear. mAddress is the
 * shared selection key: onSetInitialValue loads it from the stored value, onDialogClosed updates
 * it, and updateChoice checks the first row whose address equals it. A "none" row from the string
 * resources is seeded by clear and sorted first by addDevice.
 */
package com.bellatra.pet;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PETPreference extends DialogPreference
{
    private static final String TAG = "PET::PETPreference";

    /**
     * Null until onCreateDialogView runs, so addDevice, clear and updateChoice test it before
     * touching the list.
     */
    ListView mListView;
    Context mCtx;
    String mAddress;
    List<Map<String, String>> mDevices;
    SimpleAdapter mDeviceAdapter;

    public PETPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mCtx = context;
        mDevices = new ArrayList<Map<String, String>>();
        // The adapter reads mDevices directly and shows each row's "name" value in the built-in
        // single-choice row, so every change to the list is followed by notifyDataSetChanged.
        mDeviceAdapter = new SimpleAdapter(context, mDevices, android.R.layout.simple_list_item_single_choice,
                new String[]{"name"}, new int[]{android.R.id.text1});
        // At this point mListView does not exist yet, so clear only seeds the list with the "none"
        // row.
        clear();
        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);
    }

    @Override
    protected View onCreateDialogView()
    {
        mListView = new ListView(getContext());
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return mListView;
    }

    @Override
    protected void onBindDialogView(View v)
    {
        super.onBindDialogView(v);
        // The adapter is attached on each bind because a new ListView is made every time the
        // dialog opens; updateChoice then checks the saved row again.
        mListView.setAdapter(mDeviceAdapter);
        updateChoice();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
            // Get checked address
            int pos = mListView.getCheckedItemPosition();
            // -1 means no row is checked; the size check guards against a position past the end of
            // the current list.
            if(pos == -1 || pos >= mDevices.size())
            {
                return;
            }
            Map<String, String> device = mDevices.get(pos);
            String address = device.get("address");
            // The listener gets the same address--name string that is persisted, so a listener
            // returning false leaves both storage and mAddress unchanged.
            if(callChangeListener(address+"--"+mDevices.get(pos).get("name")))
            {
                persistString(address+"--"+mDevices.get(pos).get("name"));
                // The next opening checks the row by this address.
                mAddress = address;
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        Log.d(TAG, "onGetDefaultValue :" +a.getString(index));
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        if(restoreValue)
        {
            // With no default the "none" string is the fallback, which equals the address of the
            // "none" row that clear adds, so that row is checked.
            if(defaultValue==null) {
                mAddress = getPersistedString(mCtx.getString(R.string.none));
            } else {
                mAddress = getPersistedString(defaultValue.toString());
            }
        }
        else
        {
            // When not restoring, a default value must be given, since it is dereferenced here.
            mAddress = defaultValue.toString();
        }
        // The value is stored as "address--name"; rows are matched by address alone.
        mAddress = mAddress.split("--")[0];
        Log.d(TAG, "onSetInitialValue: "+mAddress);
    }

    public void addDevice(String address, String name)
    {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("name", name);
        data.put("address", address);
        // HashMap equality compares every entry, so a row is skipped only when both name and
        // address match; the same address under a new name adds a second row.
        if(mDevices.contains(data))
        {
            return;
        }
        // The checked row is read before the add and sort move positions; its address is stored so
        // updateChoice can check the same device at its new index.
        if(mListView != null && mListView.getCheckedItemPosition() != -1)
        {
            int pos = mListView.getCheckedItemPosition();
            if(pos < mDevices.size())
            {
                Map<String, String> sel = mDevices.get(pos);
                mAddress = sel.get("address");
            }
        }
        mDevices.add(data);
        // The "none" row sorts before all others and the rest sort by case-sensitive
        // String.compareTo; for example "b", "A" and none end up as none, "A", "b".
        Collections.sort(mDevices, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                if(o1.get("name").equals(mCtx.getString(R.string.none))) {
                    return -1;
                }
                if(o2.get("name").equals(mCtx.getString(R.string.none))) {
                    return 1;
                }
                return o1.get("name").compareTo(o2.get("name"));
            }
        });
        mDeviceAdapter.notifyDataSetChanged();
        updateChoice();
    }

    public void clear()
    {
        if(mListView != null && mListView.getCheckedItemPosition() != -1)
        {
            mListView.setItemChecked(-1, true);
        }
        // The list is rebuilt with only the "none" row; updateChoice then checks it when mAddress
        // is the "none" string.
        mDevices.clear();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("name", mCtx.getString(R.string.none));
        data.put("address", mCtx.getString(R.string.none));
        mDevices.add(data);
        mDeviceAdapter.notifyDataSetChanged();
        updateChoice();
    }

    void updateChoice()
    {
        if(mListView == null)
        {
            return;
        }

        // Only the first row with a matching address is checked; when no row matches, the current
        // check is left as it is.
        int index = 0;
        for (Map<String, String> entry : mDevices) {
            if(entry.get("address").equals(mAddress)) {
                mListView.setItemChecked(index, true);
                break;
            }
            index++;
        }
    }
}
