package com.bellatra.pet;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Nordic's DFU service that MainActivity.doFirmwareUpgrade starts to flash the button. */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Tapping the DFU progress notification opens the app.
        return MainActivity.class;
    }
}
