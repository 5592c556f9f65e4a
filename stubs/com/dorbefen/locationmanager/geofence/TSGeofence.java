// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.geofence;

import android.location.Location;
import com.dorbefen.locationmanager.util.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * A circular geofence, or a polygon one when vertices ([latitude, longitude] pairs) are given.
 * Its entry state moves only through {@link #evaluate(Location)}, which takes the place of the
 * engine's monitoring: feed it fixes and it tracks OUTSIDE -> INSIDE -> PENDING_EXIT -> OUTSIDE.
 */
public class TSGeofence {
    public enum EntryState {
        OUTSIDE(0), INSIDE(1), PENDING_EXIT(2);

        private final int value;

        EntryState(int value) { this.value = value; }

        public int value() { return value; }
    }

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;
    private final List<List<Double>> vertices;
    private int entryState = EntryState.OUTSIDE.value();
    private double stateUpdatedAt;
    private int hits;

    private TSGeofence(Builder b, double latitude, double longitude, float radius) {
        identifier = b.identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
        vertices = b.vertices;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }
    public List<List<Double>> getVertices() { return vertices; }
    public boolean isPolygon() { return !vertices.isEmpty(); }
    public synchronized int getEntryState() { return entryState; }
    /** Seconds since the epoch of the last entry-state change; 0 before any. */
    public synchronized double getStateUpdatedAt() { return stateUpdatedAt; }
    /** Times the geofence was entered from outside. */
    public synchronized int getHits() { return hits; }

    public Location getCenter() {
        return point(latitude, longitude);
    }

    /** Moves the entry state by one fix; returns whether it changed. */
    public synchronized boolean evaluate(Location fix) {
        int next;
        if (contains(fix)) {
            next = EntryState.INSIDE.value();
        } else if (entryState == EntryState.INSIDE.value()) {
            next = EntryState.PENDING_EXIT.value();
        } else {
            next = EntryState.OUTSIDE.value();
        }
        if (next == entryState) return false;
        if (entryState == EntryState.OUTSIDE.value()) hits++;
        entryState = next;
        stateUpdatedAt = fix.getTime() / 1000.0;
        return true;
    }

    private boolean contains(Location fix) {
        if (!isPolygon()) return getCenter().distanceTo(fix) <= radius;
        // Ray casting over latitude/longitude as plane coordinates.
        boolean inside = false;
        double y = fix.getLatitude(), x = fix.getLongitude();
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            double yi = vertices.get(i).get(0), xi = vertices.get(i).get(1);
            double yj = vertices.get(j).get(0), xj = vertices.get(j).get(1);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    public synchronized Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("identifier", identifier);
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        map.put("radius", (double) radius);
        map.put("notifyOnEntry", notifyOnEntry);
        map.put("notifyOnExit", notifyOnExit);
        map.put("notifyOnDwell", notifyOnDwell);
        map.put("loiteringDelay", loiteringDelay);
        if (extras != null) map.put("extras", Util.toMap(extras));
        if (isPolygon()) map.put("vertices", vertices);
        map.put("entryState", entryState);
        map.put("stateUpdatedAt", stateUpdatedAt);
        map.put("hits", hits);
        return map;
    }

    public JSONObject toJson() {
        return new JSONObject(toMap());
    }

    private static Location point(double latitude, double longitude) {
        Location location = new Location("geofence");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static class Builder {
        private String identifier;
        private Double latitude;
        private Double longitude;
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;
        private List<List<Double>> vertices = Collections.emptyList();

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean value) { notifyOnEntry = value; return this; }
        public Builder setNotifyOnExit(boolean value) { notifyOnExit = value; return this; }
        public Builder setNotifyOnDwell(boolean value) { notifyOnDwell = value; return this; }
        public Builder setLoiteringDelay(int delayMs) { loiteringDelay = delayMs; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public Builder setVertices(List<List<Double>> vertices) {
            List<List<Double>> copy = new ArrayList<>();
            for (List<Double> vertex : vertices) {
                if (vertex.size() != 2) throw new IllegalArgumentException("a vertex is [latitude, longitude]: " + vertex);
                copy.add(Collections.unmodifiableList(new ArrayList<>(vertex)));
            }
            this.vertices = Collections.unmodifiableList(copy);
            return this;
        }

        /**
         * A circle needs its centre and a positive radius. A polygon needs three vertices; its
         * centre defaults to the vertices' mean and its radius to the farthest vertex from it.
         */
        public TSGeofence build() {
            if (identifier == null || identifier.isEmpty()) throw new IllegalArgumentException("identifier is required");
            if (vertices.isEmpty()) {
                if (latitude == null || longitude == null) throw new IllegalArgumentException("latitude and longitude are required");
                if (radius <= 0f) throw new IllegalArgumentException("radius must be positive");
                return new TSGeofence(this, latitude, longitude, radius);
            }
            if (vertices.size() < 3) throw new IllegalArgumentException("a polygon needs at least 3 vertices");
            double lat = 0, lng = 0;
            for (List<Double> v : vertices) { lat += v.get(0); lng += v.get(1); }
            lat = latitude != null ? latitude : lat / vertices.size();
            lng = longitude != null ? longitude : lng / vertices.size();
            float r = radius;
            if (r <= 0f) {
                Location center = point(lat, lng);
                for (List<Double> v : vertices) r = Math.max(r, center.distanceTo(point(v.get(0), v.get(1))));
            }
            return new TSGeofence(this, lat, lng, r);
        }
    }
}
