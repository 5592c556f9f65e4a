package com.lorvitro.kashmir.network

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Vigila señales de inhibidor durante un viaje: en un HandlerThread
 * registra callbacks de telefonía, GNSS y ubicación pasiva, y guarda la
 * evidencia del JammerDetector en SharedPreferences como cola pendiente.
 * La evidencia abierta se guarda aparte para poder retomarla tras la
 * muerte del proceso.
 */
object JammerWatcher {
    private const val PREFS = "kashmir_network"
    private const val PENDING = "pendingJammerEvidence"
    private const val OPEN = "openJammerEvidence"
    private const val TRIP = "trackedTripId"
    private const val TAG = "KashmirNetwork"

    private val storage = Any()

    /** Se invoca cada vez que se guarda evidencia pendiente. */
    @Volatile
    var onPending: (() -> Unit)? = null

    private var thread: HandlerThread? = null
    private var detector: JammerDetector? = null
    private var tripId: String? = null
    private var telephonyCallback: TelephonyCallback? = null
    private var gnssCallback: GnssStatus.Callback? = null
    private var locationListener: LocationListener? = null

    /** Guarda el viaje vigilado y reinicia la vigilancia si cambió; `null` la detiene. */
    @Synchronized
    fun setTrackedTrip(context: Context, trip: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            if (trip == null) remove(TRIP) else putString(TRIP, trip)
            apply()
        }
        // The trip id is already persisted above, so even this early return leaves resume()
        // pointing at the current trip.
        if (trip == tripId && detector != null) return // mismo viaje: la cuenta sigue viva
        // Un open que quedó en disco de otro viaje (proceso muerto) se
        // cierra antes de arrancar el nuevo.
        detector?.endTrip()
        stop(context)
        // With a null trip, any open on disk is closed and queued.
        closeStaleOpen(context, trip)
        trip?.let { start(context.applicationContext, it) }
    }

    /** Retoma la vigilancia del viaje guardado si no hay detector activo. */
    @Synchronized
    fun resume(context: Context) {
        if (detector != null) return
        val trip = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TRIP, null)
        trip?.let { start(context.applicationContext, it) }
    }

    @SuppressLint("MissingPermission")
    private fun start(context: Context, trip: String) {
        // Cierra cualquier open de otro viaje antes de empezar.
        closeStaleOpen(context, trip)
        val fineGranted =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Without fine location no thread or detector is created. detector stays null, so a later
        // resume() tries again.
        if (!fineGranted) {
            Log.i(TAG, "jammer watcher: no location permission")
            return
        }
        val worker = HandlerThread("kashmir-jammer").apply { start() }
        val handler = Handler(worker.looper)
        val detector = JammerDetector(
            newId = { UUID.randomUUID().toString() },
            elapsedMs = { SystemClock.elapsedRealtime() }, // monótono
            battery = { battery(context) },
            // Cada entrega va firmada con el tripId de este viaje.
            onEvidence = { save(context, trip, it) },
            onOpenChanged = { saveOpen(context, trip, it) },
        )
        // Si el proceso se levantó con un open de este mismo viaje, se retoma.
        openRecord(context)?.let { (savedTrip, open) ->
            if (savedTrip == trip) {
                // The saved state is restored before any callback is registered, so no signal
                // reaches the detector ahead of it.
                detector.restore(open)
                Log.i(TAG, "jammer evidence ${open["evidenceId"]} resumed")
            }
        }
        // These fields are set before registering, and each callback field only after its
        // registration succeeds. That lets stop() in the catch quit the thread and undo only what
        // was actually registered.
        thread = worker
        this.tripId = trip
        this.detector = detector
        try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val tCb = object : TelephonyCallback(), TelephonyCallback.ServiceStateListener {
                override fun onServiceStateChanged(serviceState: ServiceState) {
                    val inService = serviceState.state == ServiceState.STATE_IN_SERVICE
                    val network = if (inService) KashmirNetworkPlugin.readNetwork(context) else null
                    handler.post { detector.onCell(inService, network, System.currentTimeMillis()) }
                }
            }
            // The executor posts to the worker handler. Like the GNSS callback and the location
            // listener, this callback runs on the worker thread.
            telephony.registerTelephonyCallback({ handler.post(it) }, tCb)
            telephonyCallback = tCb

            val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gCb = object : GnssStatus.Callback() {
                override fun onSatelliteStatusChanged(status: GnssStatus) {
                    var used = 0
                    var cn0Total = 0.0
                    for (i in 0 until status.satelliteCount) {
                        if (status.usedInFix(i)) {
                            used++
                            cn0Total += status.getCn0DbHz(i)
                        }
                    }
                    // With no satellite used in the fix, the mean is null instead of a division by
                    // zero. For example, 4 satellites totalling 120 dB-Hz give 30.
                    val meanCn0 = if (used > 0) cn0Total / used else null
                    detector.onSatellites(used, meanCn0, System.currentTimeMillis())
                }

                // A stopped GNSS engine is reported as zero satellites with no signal strength.
                override fun onStopped() = detector.onSatellites(0, null, System.currentTimeMillis())
            }
            @Suppress("DEPRECATION")
            locations.registerGnssStatusCallback(gCb, handler)
            gnssCallback = gCb

            // PASSIVE: recibe las ubicaciones que otras apps ya pidieron,
            // sin encender el GPS. min time/dist en cero = entregarlo todo.
            val listener = LocationListener { location ->
                detector.onLocation(
                    JammerDetector.Location(
                        lat = location.latitude,
                        lng = location.longitude,
                        accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                        speedKmh = if (location.hasSpeed()) location.speed * 3.6 else null,
                        at = location.time,
                    )
                )
            }
            @Suppress("MissingPermission") // fine ya verificado arriba
            locations.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, worker.looper,
            )
            locationListener = listener
            Log.i(TAG, "jammer watcher on")
        } catch (e: Exception) {
            Log.w(TAG, "jammer watcher not started", e)
            stop(context)
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun stop(context: Context) {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        telephonyCallback?.let { runCatching { telephony?.unregisterTelephonyCallback(it) } }
        gnssCallback?.let { runCatching { locations?.unregisterGnssStatusCallback(it) } }
        locationListener?.let { runCatching { locations?.removeUpdates(it) } }
        telephonyCallback = null
        gnssCallback = null
        locationListener = null
        // quitSafely lets messages already queued run, and posts made after this are dropped.
        thread?.quitSafely()
        thread = null
        detector = null
        tripId = null
    }

    private fun battery(context: Context): Double? {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null
        val percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100, which the platform returns when the property is unsupported, give
        // null. 85 becomes 0.85.
        return if (percent in 0..100) percent / 100.0 else null
    }

    /** Añade la evidencia, con su tripId, a la cola pendiente bajo el lock y avisa a quien escuche. */
    private fun save(context: Context, trip: String, evidence: Map<String, Any?>) {
        // The read-modify-write stays under the lock so concurrent save and ack calls do not drop
        // each other's entries.
        synchronized(storage) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val array = JSONArray(prefs.getString(PENDING, "[]"))
            array.put(JSONObject(mapOf("tripId" to trip, "evidence" to toJson(evidence))))
            prefs.edit().putString(PENDING, array.toString()).apply()
        }
        Log.i(TAG, "jammer evidence ${evidence["evidenceId"]} saved")
        // The listener is called outside the lock.
        onPending?.invoke()
    }

    /** Guarda en disco la evidencia abierta con su tripId, o la borra si es `null`. */
    private fun saveOpen(context: Context, trip: String, open: Map<String, Any?>?) =
        synchronized(storage) {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            if (open == null) editor.remove(OPEN)
            else editor.putString(OPEN, JSONObject(mapOf("tripId" to trip, "evidence" to toJson(open))).toString())
            editor.apply()
        }

    private fun openRecord(context: Context): Pair<String, Map<String, Any?>>? {
        val raw = synchronized(storage) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(OPEN, null)
        } ?: return null
        // Malformed JSON or a missing key gives null instead of throwing.
        return runCatching {
            val json = JSONObject(raw)
            val trip = json.getString("tripId")
            @Suppress("UNCHECKED_CAST")
            val open = fromJson(json.getJSONObject("evidence")) as Map<String, Any?>
            trip to open
        }.getOrNull()
    }

    /**
     * Un open guardado que no es del viaje `keep` se pasa cerrado a la cola
     * pendiente con su propio tripId y se borra. Un open ilegible solo se
     * borra.
     */
    private fun closeStaleOpen(context: Context, keep: String?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stale = synchronized(storage) {
            // This return leaves closeStaleOpen itself, because synchronized is inline. With no
            // open on disk there is nothing to close, and an open of the kept trip stays for
            // start() to restore.
            if (!prefs.contains(OPEN)) return
            val record = openRecord(context)
            if (record != null && record.first == keep) return
            record
        }
        // Here a null means OPEN exists but could not be parsed.
        if (stale == null) {
            Log.w(TAG, "jammer open record unreadable, dropped")
        } else {
            // battery() se lee fuera del lock.
            val (tripId, open) = stale
            // The closed record is queued under the trip it was saved with, not under keep.
            save(context, tripId, JammerDetector.closed(open, battery(context)))
        }
        synchronized(storage) { prefs.edit().remove(OPEN).apply() }
    }

    fun pending(context: Context): String = synchronized(storage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PENDING, "[]") ?: "[]"
    }

    /** Quita de la cola pendiente la evidencia confirmada. */
    fun ack(context: Context, evidenceId: String) = synchronized(storage) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString(PENDING, "[]"))
        val kept = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // Every entry with a matching evidenceId is removed, duplicates included. An entry
            // without an "evidence" object makes getJSONObject throw.
            if (item.getJSONObject("evidence").optString("evidenceId") != evidenceId) kept.put(item)
        }
        prefs.edit().putString(PENDING, kept.toString()).apply()
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        // JSONObject.NULL turns back into null. JSONArray values pass through unconverted.
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        else -> value
    }

    /**
     * null becomes JSONObject.NULL so the key is kept. Map keys go through toString(), and any
     * other value is stored as is.
     */
    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { json ->
            value.forEach { (k, v) -> json.put(k.toString(), toJson(v)) }
        }
        else -> value
    }
}
