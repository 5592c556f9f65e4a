package com.lorvitro.kashmir.voicecall

/**
 * Like onSetActiveNoOp, an empty suspend callback that does nothing when run.
 */
internal val onSetInactiveNoOp = suspend {}
