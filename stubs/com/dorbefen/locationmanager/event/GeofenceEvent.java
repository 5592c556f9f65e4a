// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/** A geofence crossing: the geofence and the action (ENTER, EXIT or DWELL). */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final String action;

    public GeofenceEvent(TSGeofence geofence, String action) {
        this.geofence = geofence;
        this.action = action;
    }

    public TSGeofence getGeofence() { return geofence; }
    public String getAction() { return action; }
}
