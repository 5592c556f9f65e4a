package com.lorvitro.kashmir.voicecall

// Empty suspend callbacks passed to Telecom by tryTelecom.
internal val onSetActiveNoOp = suspend {}
