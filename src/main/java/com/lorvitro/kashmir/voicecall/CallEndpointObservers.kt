package com.lorvitro.kashmir.voicecall

import androidx.core.telecom.CallControlScope

/** Collects the current endpoint (earpiece / speaker / BT / …). */
suspend fun CallControlScope.observeCurrentCallEndpoint() {
	// Values are discarded; this only keeps the flow collected and suspends for as long as it
	// emits.
	currentCallEndpoint.collect { }
}

/** Stores the available endpoints on the service. */
suspend fun CallControlScope.observeAvailableEndpoints(service: VoiceCallService) {
	// Each emitted list replaces the service's endpoints.
	availableEndpoints.collect(EndpointsCollector(service))
}
