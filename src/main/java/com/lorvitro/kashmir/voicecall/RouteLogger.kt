package com.lorvitro.kashmir.voicecall

import android.util.Log
import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs each audio endpoint change and stores its label and speaker flag in the call state.
 */
object RouteLogger : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(value: CallEndpointCompat) {
        Log.i(TAG, "audio route ${value.type} ${value.name}")

        // Show the live route in the UI.
        VoiceCallState.update {
            // Only audioRoute and speakerOn change; all other state fields are kept.
            it.copy(
                audioRoute = VoiceCallService.routeLabel(value),
                speakerOn = value.type == CallEndpointCompat.TYPE_SPEAKER,
            )
        }
    }
}
