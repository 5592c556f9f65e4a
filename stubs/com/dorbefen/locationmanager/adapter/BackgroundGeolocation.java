// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.EventManager.EventListener;
import com.dorbefen.locationmanager.event.EventManager.Registration;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.HttpEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationFilterEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.ScheduleEvent;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSWatchPositionRequest;
import java.lang.ref.WeakReference;

/**
 * The adapter: state kept in {@link TSConfig}, locations from {@link TSLocationManager}, and
 * listeners on {@link EventManager} topics. While started in location mode every fix is tracked:
 * the odometer grows by the distance from the previous fix, the fix is persisted and fired as a
 * location event.
 */
public final class BackgroundGeolocation {
    public static final int PERMISSION_REQUEST_CODE = 7301;

    private static BackgroundGeolocation instance;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new BackgroundGeolocation(app);
        return instance;
    }

    private final Context app;
    private final TSConfig config;
    private final EventManager events;
    private final TSLocationManager locations;
    private final LocationListener tracker = this::onTrackedFix;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private Location lastTracked;

    private BackgroundGeolocation(Context app) {
        this.app = app;
        this.config = TSConfig.getInstance(app);
        this.events = EventManager.getInstance(app);
        this.locations = TSLocationManager.getInstance(app);
    }

    /** The Activity used to ask for the location permission when it is missing. */
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** Records the boot and resumes location tracking if the persisted state says it was on. */
    public void ready(TSCallback callback) {
        config.recordBoot();
        if (config.getEnabled() && config.getTrackingMode() == TSConfig.TRACKING_MODE_LOCATION
                && locations.hasPermission()) {
            locations.startUpdates(tracker);
        }
        callback.onSuccess();
    }

    public void start(TSCallback callback) {
        if (!permitted(callback)) return;
        config.setTrackingMode(TSConfig.TRACKING_MODE_LOCATION);
        locations.startUpdates(tracker);
        setEnabled(true);
        callback.onSuccess();
    }

    public void stop(TSCallback callback) {
        locations.stopUpdates(tracker);
        lastTracked = null;
        config.setIsMoving(false);
        setEnabled(false);
        callback.onSuccess();
    }

    /** Geofences-only mode: enabled, but no location tracking. */
    public void startGeofences(TSCallback callback) {
        if (!permitted(callback)) return;
        locations.stopUpdates(tracker);
        lastTracked = null;
        config.setTrackingMode(TSConfig.TRACKING_MODE_GEOFENCES);
        setEnabled(true);
        callback.onSuccess();
    }

    /** Returns false when the scheduler already runs. */
    public boolean startSchedule() {
        if (config.getSchedulerEnabled()) return false;
        config.setSchedulerEnabled(true);
        return true;
    }

    public void stopSchedule() {
        config.setSchedulerEnabled(false);
    }

    /**
     * Ignored while disabled or when the pace does not change; otherwise fires a motionchange with
     * the newest known location, if there is one.
     */
    public void changePace(boolean isMoving) {
        if (!config.getEnabled() || config.getIsMoving() == isMoving) return;
        config.setIsMoving(isMoving);
        Location last = locations.lastKnown();
        if (last != null) {
            TSLocation tsl = new TSLocation(app, TSLocation.KIND_MOTIONCHANGE, last);
            DataStore.getInstance(app).tryPersist(tsl, false);
            events.fire(EventManager.MOTIONCHANGE, LocationEvent.buildWithTSLocation(tsl));
        }
    }

    public Double getOdometer() {
        return config.getOdometer();
    }

    /** Sets the odometer (and clears its error), then reports the newest known location with it. */
    public void setOdometer(double value, TSLocationCallback callback) {
        config.setOdometer(value, 0.0);
        Location last = locations.lastKnown();
        if (last == null) callback.onError(TSLocationManager.ERROR_NO_LOCATION);
        else callback.onLocation(LocationEvent.buildWithTSLocation(new TSLocation(app, TSLocation.KIND_CURRENT, last)));
    }

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        locations.getCurrentPosition(request);
    }

    public void watchPosition(TSWatchPositionRequest request) {
        locations.watchPosition(request);
    }

    public void stopWatchPosition(TSCallback callback) {
        locations.stopWatchPositions();
        callback.onSuccess();
    }

    public Registration onLocation(TSLocationCallback callback) {
        return events.addListener(EventManager.LOCATION, (EventListener<LocationEvent>) callback::onLocation);
    }

    public Registration onMotionChange(TSLocationCallback callback) {
        return events.addListener(EventManager.MOTIONCHANGE, (EventListener<LocationEvent>) callback::onLocation);
    }

    public Registration onHttp(EventListener<HttpEvent> listener) {
        return events.addListener(EventManager.HTTP, listener);
    }

    public Registration onGeofence(EventListener<GeofenceEvent> listener) {
        return events.addListener(EventManager.GEOFENCE, listener);
    }

    public Registration onHeartbeat(EventListener<HeartbeatEvent> listener) {
        return events.addListener(EventManager.HEARTBEAT, listener);
    }

    public Registration onActivityChange(EventListener<ActivityChangeEvent> listener) {
        return events.addListener(EventManager.ACTIVITYCHANGE, listener);
    }

    public Registration onLocationFilter(EventListener<LocationFilterEvent> listener) {
        return events.addListener(EventManager.LOCATIONFILTER, listener);
    }

    public Registration onLocationProviderChange(EventListener<LocationProviderChangeEvent> listener) {
        return events.addListener(EventManager.PROVIDERCHANGE, listener);
    }

    public Registration onGeofencesChange(EventListener<GeofencesChangeEvent> listener) {
        return events.addListener(EventManager.GEOFENCESCHANGE, listener);
    }

    public Registration onSchedule(EventListener<ScheduleEvent> listener) {
        return events.addListener(EventManager.SCHEDULE, listener);
    }

    public Registration onPowerSaveChange(EventListener<Boolean> listener) {
        return events.addListener(EventManager.POWERSAVECHANGE, listener);
    }

    public Registration onConnectivityChange(EventListener<ConnectivityChangeEvent> listener) {
        return events.addListener(EventManager.CONNECTIVITYCHANGE, listener);
    }

    public Registration onEnabledChange(EventListener<Boolean> listener) {
        return events.addListener(EventManager.ENABLEDCHANGE, listener);
    }

    public Registration onNotificationAction(EventListener<String> listener) {
        return events.addListener(EventManager.NOTIFICATIONACTION, listener);
    }

    /** Removes every listener of every topic. */
    public void removeListeners() {
        events.removeAllListeners();
    }

    /** Without permission: asks through the Activity, if one is set, and fails the callback. */
    private boolean permitted(TSCallback callback) {
        if (locations.hasPermission()) return true;
        Activity host = activity.get();
        if (host != null && !host.isFinishing()) {
            host.requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            }, PERMISSION_REQUEST_CODE);
        }
        callback.onFailure("location permission not granted");
        return false;
    }

    private void setEnabled(boolean enabled) {
        boolean changed = config.getEnabled() != enabled;
        config.setEnabled(enabled);
        if (changed) events.fire(EventManager.ENABLEDCHANGE, enabled);
    }

    private void onTrackedFix(Location fix) {
        if (!config.getEnabled()) return;
        Location previous = lastTracked;
        lastTracked = new Location(fix);
        if (previous != null) {
            config.setOdometer(config.getOdometer() + previous.distanceTo(fix),
                    config.getOdometerError() + fix.getAccuracy());
        }
        TSLocation tsl = new TSLocation(app, TSLocation.KIND_TRACKING, fix);
        DataStore.getInstance(app).tryPersist(tsl, false);
        events.fire(EventManager.LOCATION, LocationEvent.buildWithTSLocation(tsl));
    }
}
