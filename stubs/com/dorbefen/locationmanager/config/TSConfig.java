// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * The SDK config, kept in SharedPreferences. Editable fields (tracking mode, Transistor token) go
 * through an {@link Editor}; runtime state (enabled, moving, odometer, scheduler, boot record) is
 * written by the adapter.
 */
public final class TSConfig {
    public static final int TRACKING_MODE_GEOFENCES = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    private static final String PREFS = "com.dorbefen.locationmanager.config";
    private static final String TRACKING_MODE = "trackingMode";
    private static final String ACCESS_TOKEN = "transistor.accessToken";
    private static final String REFRESH_TOKEN = "transistor.refreshToken";
    private static final String EXPIRES = "transistor.expires";
    private static final String ENABLED = "enabled";
    private static final String IS_MOVING = "isMoving";
    private static final String ODOMETER = "odometer";
    private static final String ODOMETER_ERROR = "odometerError";
    private static final String SCHEDULER_ENABLED = "schedulerEnabled";
    private static final String READY_ELAPSED = "readyElapsedRealtime";

    private static TSConfig instance;

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new TSConfig(app);
        return instance;
    }

    private final Context app;
    private final SharedPreferences prefs;
    private boolean didDeviceReboot;

    private TSConfig(Context app) {
        this.app = app;
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True until the SDK has been readied once on this install. */
    public boolean isFirstBoot() { return !prefs.contains(READY_ELAPSED); }

    /** Set by {@link #recordBoot()}: whether the time since boot went back since the previous ready. */
    public boolean didDeviceReboot() { return didDeviceReboot; }

    public Boolean getEnabled() { return prefs.getBoolean(ENABLED, false); }
    public Boolean getIsMoving() { return prefs.getBoolean(IS_MOVING, false); }
    public Integer getTrackingMode() { return prefs.getInt(TRACKING_MODE, TRACKING_MODE_LOCATION); }
    public Boolean getSchedulerEnabled() { return prefs.getBoolean(SCHEDULER_ENABLED, false); }
    public double getOdometer() { return readDouble(ODOMETER); }
    public Double getOdometerError() { return readDouble(ODOMETER_ERROR); }
    public String getTransistorAccessToken() { return prefs.getString(ACCESS_TOKEN, null); }
    public String getTransistorRefreshToken() { return prefs.getString(REFRESH_TOKEN, null); }
    public Long getTransistorExpires() { return prefs.contains(EXPIRES) ? prefs.getLong(EXPIRES, -1L) : null; }

    /**
     * Called by the adapter on ready: a time since boot below the one saved at the previous ready
     * means the device rebooted in between. One clock only, so no drift between two clocks counts.
     */
    public void recordBoot() {
        long elapsed = SystemClock.elapsedRealtime();
        didDeviceReboot = elapsed < prefs.getLong(READY_ELAPSED, 0L);
        prefs.edit().putLong(READY_ELAPSED, elapsed).apply();
    }

    public void setEnabled(boolean enabled) { prefs.edit().putBoolean(ENABLED, enabled).apply(); }
    public void setIsMoving(boolean moving) { prefs.edit().putBoolean(IS_MOVING, moving).apply(); }
    public void setTrackingMode(int mode) { prefs.edit().putInt(TRACKING_MODE, mode).apply(); }
    public void setSchedulerEnabled(boolean on) { prefs.edit().putBoolean(SCHEDULER_ENABLED, on).apply(); }

    public void setOdometer(double odometer, double odometerError) {
        prefs.edit()
                .putLong(ODOMETER, Double.doubleToRawLongBits(odometer))
                .putLong(ODOMETER_ERROR, Double.doubleToRawLongBits(odometerError))
                .apply();
    }

    /** An editor seeded with the persisted values. */
    public Editor edit() {
        return new Editor(getTrackingMode(), getTransistorAccessToken(), getTransistorRefreshToken(),
                getTransistorExpires());
    }

    /** An editor seeded with the defaults: committing it resets every field left unset. */
    public Editor editFromDefaults() {
        return new Editor(TRACKING_MODE_LOCATION, null, null, null);
    }

    private double readDouble(String key) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(0.0)));
    }

    /** Pending edits of the editable fields; nothing is written until {@link #commit()}. */
    public final class Editor {
        private Integer trackingMode;
        private String accessToken;
        private String refreshToken;
        private Long expires;

        private Editor(Integer trackingMode, String accessToken, String refreshToken, Long expires) {
            this.trackingMode = trackingMode;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expires = expires;
        }

        public Integer getTrackingMode() { return trackingMode; }
        public String getTransistorAccessToken() { return accessToken; }
        public String getTransistorRefreshToken() { return refreshToken; }
        public Long getTransistorExpires() { return expires; }

        public Editor setTrackingMode(Integer mode) {
            if (mode == null || (mode != TRACKING_MODE_GEOFENCES && mode != TRACKING_MODE_LOCATION)) {
                throw new IllegalArgumentException("unknown tracking mode: " + mode);
            }
            trackingMode = mode;
            return this;
        }

        /** A null access token clears the whole token. */
        public Editor setTransistorToken(String accessToken, String refreshToken, Long expires) {
            this.accessToken = accessToken;
            this.refreshToken = accessToken == null ? null : refreshToken;
            this.expires = accessToken == null ? null : expires;
            return this;
        }

        public void commit() {
            SharedPreferences.Editor e = prefs.edit().putInt(TRACKING_MODE, trackingMode);
            if (accessToken == null) {
                e.remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).remove(EXPIRES);
            } else {
                e.putString(ACCESS_TOKEN, accessToken).putString(REFRESH_TOKEN, refreshToken);
                if (expires == null) e.remove(EXPIRES); else e.putLong(EXPIRES, expires);
            }
            e.commit();
        }
    }
}
