package com.lorvitro.kashmir.voicecall

import androidx.core.telecom.CallControlScope

/** Collects the current endpoint (earpiece / speaker / BT / …). */
suspend fun CallControlScope.observeCurrentCallEndpoint() {
	// Each endpoint is logged and shown as the live route; this suspends for as long as it emits.
	currentCallEndpoint.collect(RouteLogger)
}

/** Stores the available endpoints on the service. */
suspend fun CallControlScope.observeAvailableEndpoints(service: VoiceCallService) {
	// Each emitted list replaces the service's endpoints.
	availableEndpoints.collect(EndpointsCollector(service))
}
