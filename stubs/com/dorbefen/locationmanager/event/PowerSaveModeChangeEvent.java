// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

public class PowerSaveModeChangeEvent {
    private final boolean isPowerSaveMode;

    public PowerSaveModeChangeEvent(boolean isPowerSaveMode) {
        this.isPowerSaveMode = isPowerSaveMode;
    }

    public boolean isPowerSaveMode() { return isPowerSaveMode; }
}
