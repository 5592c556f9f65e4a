package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import android.location.Location
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.ConnectivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.EnabledChangeEvent
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.LocationFilterEvent
import com.dorbefen.locationmanager.kotlin.events.PowerSaveChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocation
import com.dorbefen.locationmanager.location.TSLocationManager
import com.dorbefen.locationmanager.location.TSWatchPositionRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Public Kotlin-first entry point for Background Geolocation.
 *
 * Wraps the existing Java [com.dorbefen.locationmanager.adapter.BackgroundGeolocation]
 * adapter with coroutine-based suspend functions and a single, well-named
 * [EventSubscription] token returned from `onX` registrations.
 */
class BGGeo private constructor(private val context: Context) {

    /** Config sub-API for typed configuration. */
    val config: Config = Config(context)

    /** Logger sub-API. */
    val logger: Logger = Logger(context)

    /** Geofence sub-API. */
    val geofences: GeofenceManager = GeofenceManager(context)

    /** Sensors sub-API. */
    val sensors: Sensors = Sensors(context)

    /** App lifecycle sub-API. */
    val app: App = App(context)

    /** Persisted data store. */
    val store: DataStore = DataStore(context)

    /** Authorization sub-API. */
    val authorization: Authorization = Authorization(context)

    /** Device settings sub-API. */
    val deviceSettings: DeviceSettings = DeviceSettings(context)

    /**
     * Re-fetched from the Java singleton on every access, so nothing here caches the adapter.
     */
    private val adapter get() = BackgroundGeolocation.getInstance(context)

    /** Set the host Activity for dialogs / activity recognition prompts. */
    fun setActivity(activity: Activity) {
        adapter.setActivity(activity)
    }

    /**
     * Configure the SDK and prepare it for use.
     *
     * Mirrors the Java adapter's [BackgroundGeolocation.ready] but returns a
     * suspending function rather than relying on a callback.
     *
     * @param reset `true` (default) applies [configure] on top of the default
     *   config when this is not the first boot.
     * @param transistorAuthorizationToken Optional Transistor cloud token.
     * @param configure Lambda receiving a [ConfigEditor] to set the desired
     *   fields before the SDK boots.
     */
    suspend fun ready(
        reset: Boolean = true,
        transistorAuthorizationToken: TransistorToken? = null,
        configure: ConfigEditor.() -> Unit,
    ) = suspendCancellableCoroutine<Unit> { cont ->
        val tsConfig = TSConfig.getInstance(context)
        // On first boot the caller's settings are applied through the typed Config API; later
        // boots take one of the two branches below.
        if (tsConfig.isFirstBoot) {
            this.config.edit(configure)
        } else if (reset) {
            // Starts from defaults, so any persisted field that configure does not set is reset.
            // With reset = false on a later boot, configure is never invoked and the persisted
            // config is kept as is.
            val editor = tsConfig.editFromDefaults()
            ConfigEditor(editor).configure()
            // Must be committed before adapter.ready below, so the adapter boots with the edited
            // config.
            editor.commit()
        }

        // Applied after configure, so a non-null token overrides any token that configure set.
        transistorAuthorizationToken?.let {
            this.config.edit { this.transistorAuthorizationToken = it }
        }

        // Runs only after the config steps above, which execute synchronously inside the suspend
        // block.
        adapter.ready(object : TSCallback {
            override fun onSuccess() {
                // A cancelled caller is not resumed; the result is dropped.
                if (cont.isCancelled) return
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                if (cont.isCancelled) return
                // A null error yields an exception with a null message.
                cont.resumeWithException(IllegalStateException(error))
            }
        })
    }

    /** Start geolocation tracking. */
    suspend fun start() = suspendCancellableCoroutine<Unit> { cont ->
        adapter.start(object : TSCallback {
            override fun onSuccess() {
                if (cont.isCancelled) return
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                if (cont.isCancelled) return
                cont.resumeWithException(IllegalStateException(error))
            }
        })
    }

    /** Stop tracking. */
    suspend fun stop() = suspendCancellableCoroutine<Unit> { cont ->
        adapter.stop(object : TSCallback {
            override fun onSuccess() {
                if (cont.isCancelled) return
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                if (cont.isCancelled) return
                cont.resumeWithException(IllegalStateException(error))
            }
        })
    }

    /** Begin running on schedule. */
    fun startSchedule(): Boolean = adapter.startSchedule()

    /** Stop schedule tracking. */
    fun stopSchedule() {
        adapter.stopSchedule()
    }

    /** Start monitoring previously registered geofences. */
    suspend fun startGeofences() = suspendCancellableCoroutine<Unit> { cont ->
        adapter.startGeofences(object : TSCallback {
            override fun onSuccess() {
                if (cont.isCancelled) return
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                if (cont.isCancelled) return
                cont.resumeWithException(IllegalStateException(error))
            }
        })
    }

    /** Manually toggle moving / stationary state. */
    fun changePace(isMoving: Boolean) {
        adapter.changePace(isMoving)
    }

    /**
     * Snapshot of the current plugin state.
     */
    fun getState(): State {
        // Values are read each call; the returned State does not update afterwards.
        val tsConfig = TSConfig.getInstance(context)
        return State(
            tsConfig.getEnabled(),
            tsConfig.getIsMoving(),
            TrackingMode.fromValue(tsConfig.getTrackingMode()),
            adapter.odometer,
            tsConfig.getOdometerError(),
            tsConfig.getSchedulerEnabled(),
            tsConfig.didDeviceReboot(),
            tsConfig.isFirstBoot,
        )
    }

    /**
     * Suspend until a single location is obtained.
     *
     * @param timeout Maximum total time in seconds (default 30).
     * @param desiredAccuracy Required location accuracy in metres (default 0).
     * @param maximumAge Maximum acceptable age of a cached location in ms (default 0).
     * @param samples Number of samples to collect (default 3).
     * @param persist Whether to persist the resulting location to the local DB.
     * @param extras Optional metadata to attach to the location record.
     */
    suspend fun getCurrentPosition(
        timeout: Int = 30,
        desiredAccuracy: Double = 0.0,
        maximumAge: Long = 0,
        samples: Int = 3,
        persist: Boolean? = null,
        extras: Map<String, Any?>? = null,
    ): LocationEvent = suspendCancellableCoroutine { cont ->
        val builder = (TSCurrentPositionRequest.Builder(context)
            .setTimeout(timeout)
            .setDesiredAccuracy(desiredAccuracy)
            .setMaximumAge(maximumAge) as TSCurrentPositionRequest.Builder)
            .setSamples(samples)
        // Only a non-null argument reaches the builder; null leaves the builder's own default in
        // place.
        persist?.let { builder.setPersist(it) }
        // The map is converted to a JSONObject at request time; changes to it made afterwards do
        // not reach the request.
        extras?.let { builder.setExtras(JSONObject(it)) }

        val request = builder
            .setCallback(object : TSLocationCallback {
                override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                    if (cont.isCancelled) return
                    cont.resume(LocationEvent(event))
                }

                // A null code appears literally as "null" in the message.
                override fun onError(error: Int?) {
                    if (cont.isCancelled) return
                    cont.resumeWithException(IllegalStateException("current-position failure: $error"))
                }
            })
            .build()

        // Completion comes only through the callback above; this call itself returns nothing to
        // the coroutine.
        adapter.getCurrentPosition(request)
    }

    /** Returns the last known location, or `null`. */
    suspend fun getLastLocation(persist: Boolean = false): LocationEvent? =
        suspendCancellableCoroutine { cont ->
            TSLocationManager.getInstance(context).getLastLocation(object :
                TSLocationManager.LocationCallback {
                override fun onLocation(location: Location) {
                    // Any exception while wrapping or persisting resolves to null, so callers
                    // never see an exception from this method.
                    try {
                        val tsl = TSLocation(context, 2, location)
                        // Persistence happens before resuming, so a persisted location is stored
                        // by the time the caller receives it.
                        if (persist) {
                            com.dorbefen.locationmanager.data.DataStore.getInstance(context)
                                .tryPersist(tsl, true)
                        }
                        cont.resume(
                            LocationEvent(
                                com.dorbefen.locationmanager.event.LocationEvent.buildWithTSLocation(tsl)
                            )
                        )
                    } catch (e: Exception) {
                        cont.resume(null)
                    }
                }

                override fun onFailure(message: String) {
                    // The failure message is discarded; failure and "no location" both surface as
                    // null.
                    cont.resume(null)
                }
            })
        }

    /** Set the odometer value. */
    suspend fun setOdometer(value: Double): LocationEvent =
        suspendCancellableCoroutine { cont ->
            adapter.setOdometer(
                value,
                object : TSLocationCallback {
                    // Resolves with the location event the adapter reports after applying the new
                    // value.
                    override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                        if (cont.isCancelled) return
                        cont.resume(LocationEvent(event))
                    }

                    override fun onError(error: Int?) {
                        if (cont.isCancelled) return
                        cont.resumeWithException(IllegalStateException("set-odometer failure: $error"))
                    }
                },
            )
        }

    /** Reset the odometer to zero. */
    suspend fun resetOdometer(): LocationEvent = setOdometer(0.0)

    /**
     * Subscribe to continuous location updates at the given interval.
     *
     * @param interval Update interval in milliseconds.
     * @param timeout Per-update timeout in seconds (default 60).
     * @param persist Whether to persist each update to the local DB.
     * @param extras Optional metadata to attach.
     * @param success Callback invoked with each location update.
     * @param failure Callback invoked with each error code.
     *
     * The watch is stopped when the returned [EventSubscription] is closed.
     */
    fun watchPosition(
        interval: Long = 1_000L,
        timeout: Int = 60,
        persist: Boolean? = null,
        extras: Map<String, Any?>? = null,
        success: (LocationEvent) -> Unit,
        failure: (Int) -> Unit,
    ): EventSubscription {
        // The chained setters return a supertype; the cast restores the concrete builder type.
        val builder = TSWatchPositionRequest.Builder(context)
            .setInterval(interval)
            .setTimeout(timeout) as TSWatchPositionRequest.Builder
        persist?.let { builder.setPersist(it) }
        extras?.let { builder.setExtras(JSONObject(it)) }

        val request = builder.setCallback(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent?) {
                // Null events are dropped without calling success.
                event?.let { success(LocationEvent(it)) }
            }

            override fun onError(error: Int?) {
                // A null error code is reported to failure as 0.
                failure(error ?: 0)
            }
        }).build()

        // The watch starts immediately; the subscription returned below only stops it.
        adapter.watchPosition(request)
        return EventSubscription {
            // The outcome of stopping is ignored, so close gives no signal of success or failure.
            adapter.stopWatchPosition(object : TSCallback {
                override fun onSuccess() {}

                override fun onFailure(error: String?) {}
            })
        }
    }

    /**
     * Subscribe to ALL location events.
     *
     * Returns an [EventSubscription] that removes the listener.
     */
    fun onLocation(callback: (LocationEvent) -> Unit): EventSubscription {
        // Only locations are forwarded; errors on this channel are ignored.
        val token = adapter.onLocation(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent?) {
                event?.let { callback(LocationEvent(it)) }
            }

            override fun onError(error: Int?) {}
        })
        // Closing removes only this listener, through the adapter's token.
        return EventSubscription { token.close() }
    }

    /** Subscribe to motionchange events. */
    fun onMotionChange(callback: (LocationEvent) -> Unit): EventSubscription {
        // Same shape as onLocation: locations forwarded, null events and errors dropped.
        val token = adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent?) {
                event?.let { callback(LocationEvent(it)) }
            }

            override fun onError(error: Int?) {}
        })
        return EventSubscription { token.close() }
    }

    /** Subscribe to HTTP sync responses. */
    fun onHttp(callback: (HttpEvent) -> Unit): EventSubscription {
        // Each raw response is wrapped before reaching the callback, and the token controls
        // removal.
        val token = adapter.onHttp { response ->
            callback(HttpEvent(response))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to geofence events. */
    fun onGeofence(callback: (GeofenceEvent) -> Unit): EventSubscription {
        val token = adapter.onGeofence { event ->
            callback(GeofenceEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to heartbeat events. */
    fun onHeartbeat(callback: (HeartbeatEvent) -> Unit): EventSubscription {
        val token = adapter.onHeartbeat { event ->
            callback(HeartbeatEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to activity-change events. */
    fun onActivityChange(callback: (ActivityChangeEvent) -> Unit): EventSubscription {
        val token = adapter.onActivityChange { event ->
            callback(ActivityChangeEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to location-filter events. */
    fun onLocationFilter(callback: (LocationFilterEvent) -> Unit): EventSubscription {
        val token = adapter.onLocationFilter { event ->
            callback(LocationFilterEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to provider-change events. */
    fun onProviderChange(callback: (ProviderChangeEvent) -> Unit): EventSubscription {
        val token = adapter.onLocationProviderChange { event ->
            callback(ProviderChangeEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to geofences-change events. */
    fun onGeofencesChange(callback: (GeofencesChangeEvent) -> Unit): EventSubscription {
        val token = adapter.onGeofencesChange { event ->
            callback(GeofencesChangeEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to schedule events. */
    fun onSchedule(callback: (ScheduleEvent) -> Unit): EventSubscription {
        // Only the event's state is passed on.
        val token = adapter.onSchedule { event ->
            callback(ScheduleEvent(event.state))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to power-save-change events. */
    fun onPowerSaveChange(callback: (PowerSaveChangeEvent) -> Unit): EventSubscription {
        // The adapter delivers a bare Boolean; it is wrapped first in the Java event and then in
        // the Kotlin one.
        val token = adapter.onPowerSaveChange { isPowerSaveMode ->
            callback(PowerSaveChangeEvent(PowerSaveModeChangeEvent(isPowerSaveMode)))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to connectivity-change events. */
    fun onConnectivityChange(callback: (ConnectivityChangeEvent) -> Unit): EventSubscription {
        val token = adapter.onConnectivityChange { event ->
            callback(ConnectivityChangeEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to enabled-change events. */
    fun onEnabledChange(callback: (EnabledChangeEvent) -> Unit): EventSubscription {
        val token = adapter.onEnabledChange { enabled ->
            callback(EnabledChangeEvent(enabled))
        }
        return EventSubscription { token.close() }
    }

    /** Subscribe to notification-action events. */
    fun onNotificationAction(callback: (String) -> Unit): EventSubscription {
        // The action string is passed through unchanged.
        val token = adapter.onNotificationAction { action ->
            callback(action)
        }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to authorization events.
     *
     * Bridges directly to the SDK's internal [EventManager] which fires
     * [com.dorbefen.locationmanager.event.AuthorizationEvent] under
     * the `authorization` topic.
     */
    fun onAuthorization(callback: (AuthorizationEvent) -> Unit): EventSubscription {
        // Registered on the EventManager, not through the adapter, so removal goes through the
        // EventManager as well.
        val em = EventManager.getInstance(context)
        // This exact listener instance must be passed to removeListener; a new lambda would not
        // match.
        val listener = EventManager.EventListener<com.dorbefen.locationmanager.event.AuthorizationEvent> { evt ->
            callback(AuthorizationEvent(evt))
        }
        // The topic string must match the one used in removeListener below.
        em.addListener("authorization", listener)
        return EventSubscription { em.removeListener("authorization", listener) }
    }

    /** Remove all registered listeners. */
    fun removeListeners() {
        adapter.removeListeners()
    }

    companion object {
        /**
         * Volatile makes a write from init visible to readers on other threads.
         */
        @Volatile
        private var INSTANCE: BGGeo? = null

        /**
         * Initialise the singleton with the application context.
         * Safe to call from `Application.onCreate`.
         */
        fun init(context: Context) {
            // Holds the application context rather than the passed one, so an Activity passed here
            // is not retained. Calling init again replaces the instance, and references already
            // taken keep the old one.
            INSTANCE = BGGeo(context.applicationContext)
        }

        /**
         * The singleton instance.
         *
         * @throws IllegalStateException if [init] has not been called yet.
         */
        @Suppress("StaticFieldLeak")
        val instance: BGGeo
            get() = INSTANCE
                ?: throw IllegalStateException(
                    "BGGeo.init(context) must be called before accessing BGGeo.instance"
                )
    }
}
