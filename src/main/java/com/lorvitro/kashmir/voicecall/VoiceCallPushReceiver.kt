package com.lorvitro.kashmir.voicecall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

/**
 * Receives `voiceCall` pushes and starts ringing natively, but only for the trip this device
 * is currently tracking. The string extras are passed through to the ringing service verbatim.
 */
class VoiceCallPushReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val extras = intent.extras ?: return
    if (extras.getString("kind") != "voiceCall") return
    // A missing tripId becomes "", which never equals a null tracked id, so a device tracking
    // nothing ignores it.
    val tripId = extras.getString("tripId") ?: ""

    // A push for a trip that is not being tracked never rings.
    val tracked = trackedTripId(context)
    if (tracked != tripId) {
      Log.i(TAG, "voiceCall for $tripId ignored: tracking $tracked")
      return
    }

    val received = System.currentTimeMillis()
    val payload = HashMap<String, String>()
    // Only String extras are copied; extras of other types are dropped.
    for (key in extras.keySet()) {
      (extras.get(key) as? String)?.let { payload[key] = it }
    }
    // Set after the copy, so it overwrites any receivedAt carried by the push.
    payload["receivedAt"] = received.toString()

    val sentAt = payload["sentAt"]?.toLongOrNull()
    // For example, sentAt 1000 and received 1250 logs 250 ms; a missing or non-numeric sentAt logs
    // "?".
    val transit = if (sentAt != null) received - sentAt else "?"
    Log.i(TAG, "push ${payload["callId"]} received natively after $transit ms")

    // A failed start is only logged, so the Exception does not escape onReceive.
    try {
      VoiceCallService.startRinging(context, payload)
    } catch (e: Exception) {
      Log.e(TAG, "could not start ringing", e)
    }
  }

  companion object {
    private const val PREFS = "kashmir_voice_call"
    private const val TAG = "KashmirVoiceCall"
    private const val TRACKED_TRIP = "trackedTripId"

    /** The trip currently tracked on this device, or null if none. */
    fun trackedTripId(context: Context): String? =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TRACKED_TRIP, null)

    fun setTrackedTripId(context: Context, tripId: String?) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      if (tripId == null) {
        prefs.remove(TRACKED_TRIP)
      } else {
        prefs.putString(TRACKED_TRIP, tripId)
      }
      prefs.apply()
    }
  }
}
