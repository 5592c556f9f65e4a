package com.lorvitro.kashmir.voicecall

/**
 * Like telecomNoOp4, an empty suspend callback that does nothing when run.
 */
internal val telecomNoOp5 = suspend {}
