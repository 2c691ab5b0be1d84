/*
 * Callbacks PETDevice's handler makes after it stores each new value; onRestartRequired follows
 * exhausted retries.
 */
package com.bellatra.pet;

public interface PETDeviceListener {
    void updateSoftwareVersion(PETDevice device);
    void updateHardwareVersion(PETDevice device);
    void updateBattery(PETDevice device);
    void updateEmergency(PETDevice device);
    void updateName(PETDevice device);
    void updateConnection(PETDevice device);
    void onRestartRequired();
}
