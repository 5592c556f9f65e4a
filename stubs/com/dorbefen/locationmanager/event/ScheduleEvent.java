// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

/** A schedule transition, carrying the SDK state at that moment. */
public class ScheduleEvent {
    private final JSONObject state;

    public ScheduleEvent(JSONObject state) {
        this.state = state;
    }

    public JSONObject getState() { return state; }
}
