// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import com.dorbefen.locationmanager.config.TSConfig;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/** A fix plus what the SDK records with it: kind, uuid, odometer and motion state at that moment. */
public class TSLocation {
    public static final int KIND_TRACKING = 0;
    public static final int KIND_MOTIONCHANGE = 1;
    public static final int KIND_LAST_KNOWN = 2;
    public static final int KIND_CURRENT = 3;
    public static final int KIND_WATCH = 4;

    private final Location location;
    private final int kind;
    private final String uuid = UUID.randomUUID().toString();
    private final double odometer;
    private final boolean isMoving;
    private JSONObject extras;

    public TSLocation(Context context, int kind, Location location) {
        if (location == null) throw new IllegalArgumentException("location is null");
        TSConfig config = TSConfig.getInstance(context);
        this.location = new Location(location);
        this.kind = kind;
        this.odometer = config.getOdometer();
        this.isMoving = config.getIsMoving();
    }

    public Location getLocation() { return location; }
    public int getKind() { return kind; }
    public String getUuid() { return uuid; }
    public double getOdometer() { return odometer; }
    public boolean getIsMoving() { return isMoving; }
    public JSONObject getExtras() { return extras; }
    void setExtras(JSONObject extras) { this.extras = extras; }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject()
                    .put("uuid", uuid)
                    .put("kind", kind)
                    .put("timestamp", location.getTime())
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", (double) location.getAccuracy())
                    .put("odometer", odometer)
                    .put("is_moving", isMoving);
            if (extras != null) json.put("extras", extras);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
