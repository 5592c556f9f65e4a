/*
 * Flow collector that overwrites the service's endpoints with each emitted list of available call
 * endpoints.
 */
package com.lorvitro.kashmir.voicecall

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

/** Stores the available endpoints onto the service. */
internal class EndpointsCollector(
	private val service: VoiceCallService,
) : FlowCollector<List<CallEndpointCompat>> {
	/**
	 * Replaces rather than merges, so the latest list wins.
	 */
	override suspend fun emit(value: List<CallEndpointCompat>) {
		service.endpoints = value
	}
}
