// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.LocationEvent;
import java.util.ArrayList;
import java.util.List;

/** Locations from Android's LocationManager: last known, current, watched and tracked. */
public final class TSLocationManager {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_NO_PROVIDER = 2;
    public static final int ERROR_NO_LOCATION = 3;
    public static final int ERROR_TIMEOUT = 408;

    public interface LocationCallback {
        void onLocation(Location location);

        void onFailure(String message);
    }

    private static TSLocationManager instance;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new TSLocationManager(app);
        return instance;
    }

    private final Context app;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Watch> watches = new ArrayList<>();

    private TSLocationManager(Context app) {
        this.app = app;
        this.manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean hasPermission() {
        return app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** GPS when enabled, else network when enabled, else null. */
    private String enabledProvider() {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        return null;
    }

    /** The newest last-known fix of any provider, or null (also without permission). */
    public Location lastKnown() {
        if (!hasPermission()) return null;
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        return newest == null ? null : new Location(newest);
    }

    public void getLastLocation(LocationCallback callback) {
        if (!hasPermission()) {
            callback.onFailure("location permission not granted");
            return;
        }
        Location last = lastKnown();
        if (last == null) callback.onFailure("no location known");
        else callback.onLocation(last);
    }

    /** Errors: permission, no enabled provider, or no fix within the timeout. */
    public void getCurrentPosition(TSCurrentPositionRequest request) {
        String provider = checkedProvider(request.getCallback());
        if (provider == null) return;
        Location cached = lastKnown();
        if (request.getMaximumAge() > 0 && cached != null
                && System.currentTimeMillis() - cached.getTime() <= request.getMaximumAge()) {
            deliver(request, TSLocation.KIND_CURRENT, cached);
            return;
        }
        new CurrentPosition(request).begin(provider);
    }

    /** Fixes until {@link #stopWatchPositions()}; errors as for a current position. */
    public void watchPosition(TSWatchPositionRequest request) {
        String provider = checkedProvider(request.getCallback());
        if (provider == null) return;
        Watch watch = new Watch(request);
        synchronized (watches) {
            watches.add(watch);
        }
        watch.begin(provider);
    }

    /** Ends every watch; returns how many there were. */
    public int stopWatchPositions() {
        List<Watch> ended;
        synchronized (watches) {
            ended = new ArrayList<>(watches);
            watches.clear();
        }
        for (Watch watch : ended) watch.end();
        return ended.size();
    }

    /** Continuous fixes for tracking, from the enabled provider (GPS if none is enabled yet). */
    public void startUpdates(LocationListener listener) {
        String provider = enabledProvider();
        manager.requestLocationUpdates(provider != null ? provider : LocationManager.GPS_PROVIDER, 0L, 0f,
                listener, Looper.getMainLooper());
    }

    public void stopUpdates(LocationListener listener) {
        manager.removeUpdates(listener);
    }

    private String checkedProvider(TSLocationCallback callback) {
        if (!hasPermission()) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return null;
        }
        String provider = enabledProvider();
        if (provider == null) callback.onError(ERROR_NO_PROVIDER);
        return provider;
    }

    private void deliver(TSLocationRequest request, int kind, Location location) {
        TSLocation tsl = new TSLocation(app, kind, location);
        tsl.setExtras(request.getExtras());
        if (request.getPersist()) DataStore.getInstance(app).tryPersist(tsl, true);
        request.getCallback().onLocation(LocationEvent.buildWithTSLocation(tsl));
    }

    /** Keeps the most accurate fix; done at the sample count, the desired accuracy or the timeout. */
    private final class CurrentPosition implements LocationListener {
        private final TSCurrentPositionRequest request;
        private final Runnable timeout = this::finish;
        private Location best;
        private int count;
        private boolean done;

        CurrentPosition(TSCurrentPositionRequest request) {
            this.request = request;
        }

        void begin(String provider) {
            manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            handler.postDelayed(timeout, request.getTimeout() * 1000L);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (done) return;
            count++;
            if (best == null || location.getAccuracy() < best.getAccuracy()) best = new Location(location);
            double wanted = request.getDesiredAccuracy();
            if (count >= request.getSamples() || (wanted > 0 && best.getAccuracy() <= wanted)) finish();
        }

        private void finish() {
            if (done) return;
            done = true;
            handler.removeCallbacks(timeout);
            manager.removeUpdates(this);
            if (best != null) deliver(request, TSLocation.KIND_CURRENT, best);
            else request.getCallback().onError(ERROR_TIMEOUT);
        }
    }

    /** Delivers each fix; reports a timeout whenever none arrives within the request's timeout. */
    private final class Watch implements LocationListener {
        private final TSWatchPositionRequest request;
        private final Runnable timeout = this::timedOut;

        Watch(TSWatchPositionRequest request) {
            this.request = request;
        }

        void begin(String provider) {
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, this, Looper.getMainLooper());
            arm();
        }

        private void arm() {
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, request.getTimeout() * 1000L);
        }

        private void timedOut() {
            request.getCallback().onError(ERROR_TIMEOUT);
            arm();
        }

        @Override
        public void onLocationChanged(Location location) {
            arm();
            deliver(request, TSLocation.KIND_WATCH, location);
        }

        void end() {
            handler.removeCallbacks(timeout);
            manager.removeUpdates(this);
        }
    }
}
