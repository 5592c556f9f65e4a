// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

/** A periodic heartbeat carrying the location known at that time. */
public class HeartbeatEvent {
    private final TSLocation location;

    public HeartbeatEvent(TSLocation location) {
        this.location = location;
    }

    public TSLocation getLocation() { return location; }
}
