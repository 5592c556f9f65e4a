// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

/** A location the engine's filter judged, with the reason for its decision. */
public class LocationFilterEvent {
    private final TSLocation location;
    private final String reason;

    public LocationFilterEvent(TSLocation location, String reason) {
        this.location = location;
        this.reason = reason;
    }

    public TSLocation getLocation() { return location; }
    public String getReason() { return reason; }
}
