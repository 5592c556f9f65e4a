// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.data;

import android.content.Context;
import android.content.SharedPreferences;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.location.TSLocation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted locations, kept as a JSON array in SharedPreferences. */
public final class DataStore {
    private static final String PREFS = "com.dorbefen.locationmanager.data";
    private static final String LOCATIONS = "locations";

    private static DataStore instance;

    public static synchronized DataStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new DataStore(app);
        return instance;
    }

    private final Context app;
    private final SharedPreferences prefs;

    private DataStore(Context app) {
        this.app = app;
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the location unless it is already stored, or unless tracking is off and the caller
     * does not force it. Returns whether it was stored.
     */
    public synchronized boolean tryPersist(TSLocation location, boolean force) {
        if (!force && !TSConfig.getInstance(app).getEnabled()) return false;
        JSONArray all = read();
        for (int i = 0; i < all.length(); i++) {
            JSONObject stored = all.optJSONObject(i);
            if (stored != null && location.getUuid().equals(stored.optString("uuid"))) return false;
        }
        all.put(location.toJson());
        prefs.edit().putString(LOCATIONS, all.toString()).apply();
        return true;
    }

    public synchronized int getCount() {
        return read().length();
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString(LOCATIONS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
