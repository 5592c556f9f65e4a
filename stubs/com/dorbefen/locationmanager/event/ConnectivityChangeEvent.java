// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

public class ConnectivityChangeEvent {
    private final boolean connected;

    public ConnectivityChangeEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean hasConnection() { return connected; }
}
