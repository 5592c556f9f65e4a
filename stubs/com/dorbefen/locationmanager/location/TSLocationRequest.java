// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.location;

import android.content.Context;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import org.json.JSONObject;

/** What current-position and watch requests share. */
public abstract class TSLocationRequest {
    private final Context context;
    private final int timeout;
    private final double desiredAccuracy;
    private final long maximumAge;
    private final boolean persist;
    private final JSONObject extras;
    private final TSLocationCallback callback;

    protected TSLocationRequest(Builder builder) {
        if (builder.callback == null) throw new IllegalStateException("a callback is required");
        context = builder.context;
        timeout = builder.timeout;
        desiredAccuracy = builder.desiredAccuracy;
        maximumAge = builder.maximumAge;
        persist = builder.persist;
        extras = builder.extras;
        callback = builder.callback;
    }

    public Context getContext() { return context; }
    /** Seconds. */
    public int getTimeout() { return timeout; }
    /** Metres; 0 takes any accuracy. */
    public double getDesiredAccuracy() { return desiredAccuracy; }
    /** Milliseconds; 0 admits no cached fix. */
    public long getMaximumAge() { return maximumAge; }
    public boolean getPersist() { return persist; }
    public JSONObject getExtras() { return extras; }
    public TSLocationCallback getCallback() { return callback; }

    public abstract static class Builder {
        final Context context;
        int timeout;
        double desiredAccuracy;
        long maximumAge;
        boolean persist;
        JSONObject extras;
        TSLocationCallback callback;

        protected Builder(Context context, int defaultTimeout, boolean defaultPersist) {
            this.context = context.getApplicationContext();
            this.timeout = defaultTimeout;
            this.persist = defaultPersist;
        }

        public Builder setTimeout(int seconds) {
            if (seconds <= 0) throw new IllegalArgumentException("timeout must be positive: " + seconds);
            timeout = seconds;
            return this;
        }

        public Builder setDesiredAccuracy(double metres) {
            if (metres < 0) throw new IllegalArgumentException("desiredAccuracy must not be negative: " + metres);
            desiredAccuracy = metres;
            return this;
        }

        public Builder setMaximumAge(long ms) {
            if (ms < 0) throw new IllegalArgumentException("maximumAge must not be negative: " + ms);
            maximumAge = ms;
            return this;
        }

        public Builder setPersist(boolean persist) { this.persist = persist; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }
        public Builder setCallback(TSLocationCallback callback) { this.callback = callback; return this; }

        public abstract TSLocationRequest build();
    }
}
