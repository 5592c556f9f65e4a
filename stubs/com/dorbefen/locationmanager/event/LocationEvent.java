// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

public class LocationEvent {
    private final TSLocation location;

    private LocationEvent(TSLocation location) {
        this.location = location;
    }

    public static LocationEvent buildWithTSLocation(TSLocation location) {
        if (location == null) throw new IllegalArgumentException("location is null");
        return new LocationEvent(location);
    }

    public TSLocation getLocation() { return location; }
}
