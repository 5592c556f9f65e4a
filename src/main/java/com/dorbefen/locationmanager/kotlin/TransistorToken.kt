package com.dorbefen.locationmanager.kotlin

/** Credentials for the Transistor cloud; [expires] is an epoch time in seconds, -1 when unknown. */
data class TransistorToken(
    val accessToken: String,
    val refreshToken: String = "",
    val expires: Long = -1L,
)
