// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.location;

import android.content.Context;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/** One position: the most accurate of up to {@code samples} fixes, within the timeout. */
public class TSCurrentPositionRequest extends TSLocationRequest {
    private final int samples;

    private TSCurrentPositionRequest(Builder builder) {
        super(builder);
        samples = builder.samples;
    }

    public int getSamples() { return samples; }

    public static class Builder extends TSLocationRequest.Builder {
        private int samples = 3;

        /** Defaults: 30 s timeout, persisted. */
        public Builder(Context context) {
            super(context, 30, true);
        }

        public Builder setSamples(int samples) {
            if (samples < 1) throw new IllegalArgumentException("samples must be at least 1: " + samples);
            this.samples = samples;
            return this;
        }

        @Override
        public Builder setCallback(TSLocationCallback callback) {
            super.setCallback(callback);
            return this;
        }

        @Override
        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(this);
        }
    }
}
