package com.lorvitro.kashmir.voicecall

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object VoiceCallState {
	private val _call = MutableStateFlow<VoiceCall?>(null)
	val call: StateFlow<VoiceCall?> = _call

	private val _overLock = MutableStateFlow(false)
	val overLock: StateFlow<Boolean> = _overLock

	val seen = mutableSetOf<String>()

	/** Bumped on every `setOverLock(true)`, so observers can tell one raise from the next. */
	@Volatile
	var overLockGeneration: Int = 0
		private set

	fun setOverLock(on: Boolean) {
		// Only a raise bumps the generation; setOverLock(false) leaves it unchanged.
		if (on) overLockGeneration++
		_overLock.value = on
	}

	fun set(call: VoiceCall?) {
		_call.value = call
		// Doesn't touch _overLock; only setOverLock changes it.
	}

	fun update(change: (VoiceCall) -> VoiceCall) {
		// No-op when no call is set, so change never receives null. The flow's update applies the
		// change atomically, so one made meanwhile by another thread is not lost.
		_call.update { current -> current?.let(change) }
	}
}
