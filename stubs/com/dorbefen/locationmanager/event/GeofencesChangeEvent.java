// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import java.util.ArrayList;
import java.util.List;

/** Geofences that started (on) and stopped (off, by identifier) being monitored. */
public class GeofencesChangeEvent {
    private final List<TSGeofence> on;
    private final List<String> off;

    public GeofencesChangeEvent(List<TSGeofence> on, List<String> off) {
        this.on = new ArrayList<>(on);
        this.off = new ArrayList<>(off);
    }

    public List<TSGeofence> getOn() { return on; }
    public List<String> getOff() { return off; }
}
