// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.location;

import android.content.Context;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/** Continuous fixes every {@code interval} ms; a timeout error each time none comes in time. */
public class TSWatchPositionRequest extends TSLocationRequest {
    private final long interval;

    private TSWatchPositionRequest(Builder builder) {
        super(builder);
        interval = builder.interval;
    }

    public long getInterval() { return interval; }

    public static class Builder extends TSLocationRequest.Builder {
        private long interval = 1000L;

        /** Defaults: 1 s interval, 60 s timeout, not persisted. */
        public Builder(Context context) {
            super(context, 60, false);
        }

        public Builder setInterval(long ms) {
            if (ms < 0) throw new IllegalArgumentException("interval must not be negative: " + ms);
            interval = ms;
            return this;
        }

        @Override
        public Builder setCallback(TSLocationCallback callback) {
            super.setCallback(callback);
            return this;
        }

        @Override
        public TSWatchPositionRequest build() {
            return new TSWatchPositionRequest(this);
        }
    }
}
