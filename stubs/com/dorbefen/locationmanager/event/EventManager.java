// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Topic-keyed listener registry. The stand-in fires its own state changes here (location,
 * motionchange, enabledchange); events only a real engine raises are fed in by whoever drives the
 * stand-in, e.g. {@code EventManager.getInstance(ctx).fire(EventManager.HEARTBEAT, event)}.
 */
public final class EventManager {
    public static final String LOCATION = "location";
    public static final String MOTIONCHANGE = "motionchange";
    public static final String HTTP = "http";
    public static final String GEOFENCE = "geofence";
    public static final String HEARTBEAT = "heartbeat";
    public static final String ACTIVITYCHANGE = "activitychange";
    public static final String LOCATIONFILTER = "locationfilter";
    public static final String PROVIDERCHANGE = "providerchange";
    public static final String GEOFENCESCHANGE = "geofenceschange";
    public static final String SCHEDULE = "schedule";
    public static final String POWERSAVECHANGE = "powersavechange";
    public static final String CONNECTIVITYCHANGE = "connectivitychange";
    public static final String ENABLEDCHANGE = "enabledchange";
    public static final String NOTIFICATIONACTION = "notificationaction";
    public static final String AUTHORIZATION = "authorization";

    public interface EventListener<T> {
        void onEvent(T event);
    }

    /** Returned by {@link #addListener}; closing it removes that one listener. */
    public final class Registration {
        private final String topic;
        private final EventListener<?> listener;

        Registration(String topic, EventListener<?> listener) {
            this.topic = topic;
            this.listener = listener;
        }

        public void close() {
            removeListener(topic, listener);
        }
    }

    private static EventManager instance;

    /** One manager per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized EventManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new EventManager(app);
        return instance;
    }

    private final Context app;
    private final Map<String, List<EventListener<?>>> listeners = new LinkedHashMap<>();

    private EventManager(Context app) {
        this.app = app;
    }

    public synchronized <T> Registration addListener(String topic, EventListener<T> listener) {
        List<EventListener<?>> list = listeners.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(topic, list);
        }
        list.add(listener);
        return new Registration(topic, listener);
    }

    public synchronized void removeListener(String topic, EventListener<?> listener) {
        List<EventListener<?>> list = listeners.get(topic);
        if (list != null) list.remove(listener);
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
    }

    /** Delivers the event, on the calling thread, to each listener of the topic present now. */
    @SuppressWarnings("unchecked")
    public void fire(String topic, Object event) {
        List<EventListener<?>> snapshot;
        synchronized (this) {
            List<EventListener<?>> list = listeners.get(topic);
            if (list == null) return;
            snapshot = new ArrayList<>(list);
        }
        for (EventListener<?> listener : snapshot) ((EventListener<Object>) listener).onEvent(event);
    }
}
