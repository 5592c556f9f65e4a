/*
 * Bridges Android telephony state to Flutter. The method channel returns one snapshot on demand,
 * and the changes event channel registers a TelephonyCallback that pushes a fresh snapshot on
 * every signal-strength or service-state change. A third channel relays JammerWatcher's pending
 * notifications. Each snapshot comes from readNetwork, which collects raw TelephonyManager values
 * and hands them to NetworkFormat.toMap for validation and formatting. The outOfService flag is
 * shared: the callback sets it, every read folds it in, and stopListening clears it.
 */
package com.lorvitro.kashmir.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityTdscdma
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import com.lorvitro.kashmir.voicecall.VoiceCallPushReceiver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Reads the current cellular network and forwards telephony changes to Dart.
 *
 * Method channel `kashmir_network`: `current` -> map {mccmnc, type, dbm, level, cellId, at},
 * or null when reading fails; `pendingEvidence`; `ackEvidence`; `setTrackedTrip`.
 * Event channel `kashmir_network/changes` -> same map. Event channel
 * `kashmir_network/evidence` emits null whenever JammerWatcher reports pending evidence.
 */
class KashmirNetworkPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    private lateinit var context: Context
    private var methods: MethodChannel? = null
    private var events: EventChannel? = null
    private var evidence: EventChannel? = null
    private var callback: TelephonyCallback? = null
    /**
     * Event sinks are only invoked through this main-looper handler, so each emit is queued onto
     * the main thread whichever thread produced it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Written by the telephony callback and by stopListening, and read by every snapshot; marked
     * volatile so a read on another thread sees the latest write.
     */
    @Volatile private var outOfService = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methods = MethodChannel(binding.binaryMessenger, "kashmir_network").also {
            it.setMethodCallHandler(this)
        }
        events = EventChannel(binding.binaryMessenger, "kashmir_network/changes").also {
            it.setStreamHandler(this)
        }
        evidence = EventChannel(binding.binaryMessenger, "kashmir_network/evidence").also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                    // Each new listener replaces the previous hook, so only the latest sink is
                    // notified. The event carries null, so the listener learns only that something
                    // is pending, not what.
                    JammerWatcher.onPending = { main.post { sink.success(null) } }
                }

                override fun onCancel(arguments: Any?) {
                    JammerWatcher.onPending = null
                }
            })
        }
        // A failure while resuming JammerWatcher is swallowed, so attaching still completes and
        // the channels stay registered.
        runCatching { JammerWatcher.resume(context) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methods?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        evidence?.setStreamHandler(null)
        // Cleared here so JammerWatcher no longer holds a sink belonging to the detached engine.
        JammerWatcher.onPending = null
        stopListening()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Any failure reading the telephony manager yields null instead of an error.
            "current" -> result.success(runCatching { read() }.getOrNull())
            "pendingEvidence" -> result.success(JammerWatcher.pending(context))
            "setTrackedTrip" -> {
                // A missing tripId arrives as null and is passed on unchanged to both receivers.
                JammerWatcher.setTrackedTrip(context, call.argument("tripId"))
                // The push receiver rings only for the trip tracked here.
                VoiceCallPushReceiver.setTrackedTripId(context, call.argument("tripId"))
                result.success(null)
            }
            "ackEvidence" -> {
                // A missing evidenceId is skipped silently, and the call still reports success.
                call.argument<String>("evidenceId")?.let { JammerWatcher.ack(context, it) }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        // Any earlier callback is unregistered first, so a repeated listen never leaves two
        // callbacks firing into different sinks.
        stopListening()
        // Without a TelephonyManager the listen ends with neither an error nor any events.
        val telephony = telephony() ?: return
        val cb = object : TelephonyCallback(),
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.ServiceStateListener {
            override fun onSignalStrengthsChanged(signalStrength: SignalStrength) = emit(sink)
            override fun onServiceStateChanged(serviceState: ServiceState) {
                // The flag outlives this event: later signal-strength emits keep reporting out of
                // service until a state change says otherwise or the listen stops.
                outOfService = serviceState.state != ServiceState.STATE_IN_SERVICE
                emit(sink)
            }
        }
        try {
            telephony.registerTelephonyCallback(context.mainExecutor, cb)
            // The callback is stored only after registration succeeds, so stopListening never
            // tries to unregister one that was never registered.
            callback = cb
        } catch (e: Exception) {
            // Telephony unavailable: the listen simply stays silent.
            Log.w(TAG, "network changes not available", e)
        }
    }

    override fun onCancel(arguments: Any?) = stopListening()

    private fun emit(sink: EventChannel.EventSink) {
        // A failed read is dropped rather than sent as an error event, which leaves a gap in the
        // stream.
        val value = runCatching { read() }.getOrNull() ?: return
        main.post { sink.success(value) }
    }

    private fun stopListening() {
        // Calling this a second time, or before any successful listen, does nothing.
        val cb = callback ?: return
        callback = null
        // Without a listen nothing updates the flag, so `current` must not keep reading it.
        outOfService = false
        // unregister touches the TelephonyManager and can throw for the same reasons
        // onListen's register can.
        runCatching { telephony()?.unregisterTelephonyCallback(cb) }
    }

    private fun telephony(): TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /**
     * Outside a listen the flag is false, so a snapshot is marked out of service only when there
     * is no signal strength or no operator code.
     */
    private fun read(): Map<String, Any?> = readNetwork(context, outOfService)

    companion object {
        private const val TAG = "KashmirNetwork"
        // Holds the last non-empty operator code across all reads in the process. NetworkFormat
        // falls back to it when the current code fails validation, for example while the network
        // drops.
        @Volatile private var lastMccmnc: String? = null

        fun readNetwork(
            context: Context,
            outOfService: Boolean = false,
        ): Map<String, Any?> {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val signal = telephony?.signalStrength
            // Only the first reported strength is used; when several radios report, their list
            // order decides the generation.
            val strength = signal?.cellSignalStrengths?.firstOrNull()

            val mccmnc = telephony?.networkOperator
            if (!mccmnc.isNullOrEmpty()) lastMccmnc = mccmnc

            // For example, networkOperator "" with a valid LTE strength still gives type "none",
            // level 0, and null dbm and cellId, because noSignal forces outOfService.
            val noSignal = strength == null || mccmnc.isNullOrEmpty()
            val generation = strength?.let { generation(it) }

            return NetworkFormat.toMap(
                mccmnc = mccmnc,
                lastMccmnc = lastMccmnc,
                generation = generation,
                outOfService = outOfService || noSignal,
                dbm = strength?.dbm?.takeIf { it != CellInfo.UNAVAILABLE },
                level = signal?.level,
                cellId = if (hasLocation(context)) registeredCellId(telephony) else null,
                at = System.currentTimeMillis(),
            )
        }

        // Unrecognised strength subclasses become OTHER, which NetworkFormat reports as "unknown";
        // CDMA is reported as "unknown" too.
        private fun generation(strength: CellSignalStrength): NetworkFormat.Generation = when (strength) {
            is CellSignalStrengthNr -> NetworkFormat.Generation.NR
            is CellSignalStrengthLte -> NetworkFormat.Generation.LTE
            is CellSignalStrengthWcdma -> NetworkFormat.Generation.WCDMA
            is CellSignalStrengthTdscdma -> NetworkFormat.Generation.TDSCDMA
            is CellSignalStrengthGsm -> NetworkFormat.Generation.GSM
            is CellSignalStrengthCdma -> NetworkFormat.Generation.CDMA
            else -> NetworkFormat.Generation.OTHER
        }

        private fun registeredCellId(telephony: TelephonyManager?): Long? {
            // Both a thrown exception (for example a SecurityException) and a null list give no
            // cell id.
            val cells = runCatching { telephony?.allCellInfo }.getOrNull() ?: return null
            // Only the first registered cell counts, and if no cell is registered there is no id.
            val cell = cells.firstOrNull { it.isRegistered } ?: return null
            // NR ids are already Long and the others are widened from Int; unavailable sentinels
            // pass through here and are removed by NetworkFormat.availableCell.
            return when (val id = cell.cellIdentity) {
                is CellIdentityNr -> id.nci
                is CellIdentityLte -> id.ci.toLong()
                is CellIdentityWcdma -> id.cid.toLong()
                is CellIdentityTdscdma -> id.cid.toLong()
                is CellIdentityGsm -> id.cid.toLong()
                else -> null // other identities yield no cell id
            }
        }

        /** The cell id is location data; it is only collected when fine location is granted. */
        private fun hasLocation(context: Context): Boolean =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }
}
