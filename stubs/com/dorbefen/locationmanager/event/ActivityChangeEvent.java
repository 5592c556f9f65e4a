// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

/** A detected activity (e.g. "walking") with its confidence in percent. */
public class ActivityChangeEvent {
    private final String activity;
    private final int confidence;

    public ActivityChangeEvent(String activity, int confidence) {
        this.activity = activity;
        this.confidence = confidence;
    }

    public String getActivity() { return activity; }
    public int getConfidence() { return confidence; }
}
