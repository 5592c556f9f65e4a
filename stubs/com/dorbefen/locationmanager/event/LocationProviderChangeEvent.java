// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

/** Provider availability; enabled when either provider is on. */
public class LocationProviderChangeEvent {
    private final boolean gps;
    private final boolean network;

    public LocationProviderChangeEvent(boolean gps, boolean network) {
        this.gps = gps;
        this.network = network;
    }

    public boolean isGpsEnabled() { return gps; }
    public boolean isNetworkEnabled() { return network; }
    public boolean isEnabled() { return gps || network; }
}
