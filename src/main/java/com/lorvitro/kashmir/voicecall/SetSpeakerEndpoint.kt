package com.lorvitro.kashmir.voicecall

import android.util.Log
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

/**
 * Asks Telecom to switch the call audio to the given endpoint and logs the result.
 */
internal suspend fun setSpeakerEndpoint(
    scope: CallControlScope,
    target: CallEndpointCompat,
    on: Boolean,
) {
    // The result is only logged; a refused change is not retried.
    val ok = scope.requestEndpointChange(target)
    Log.i(TAG, "speaker=$on -> ${target.name}: $ok")
}
