/*
 * Turns raw telephony readings into the map sent over the channel. It validates each field, blanks
 * the signal fields when out of service, and renders the timestamp as UTC ISO-8601 text.
 */
package com.lorvitro.kashmir.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure result mapping for the native channel.
 * Android API category detection stays in the plugin; out-of-service correction
 * and wire formatting live here.
 */
object NetworkFormat {
    enum class Generation { NR, LTE, WCDMA, TDSCDMA, GSM, CDMA, OTHER }

    /**
     * outOfService overrides any generation: (LTE, true) gives "none". CDMA, OTHER and null all
     * fall through to "unknown".
     */
    fun type(generation: Generation?, outOfService: Boolean): String = when {
        outOfService -> "none"
        generation == Generation.NR -> "NR"
        generation == Generation.LTE -> "LTE"
        generation == Generation.WCDMA || generation == Generation.TDSCDMA -> "UMTS"
        generation == Generation.GSM -> "EDGE"
        else -> "unknown"
    }

    /**
     * The operator code is kept even when out of service: mccmnc null with lastMccmnc "31026"
     * yields "31026". When out of service, level becomes 0 while dbm and cellId become null.
     */
    fun toMap(
        mccmnc: String?,
        lastMccmnc: String?,
        generation: Generation?,
        outOfService: Boolean,
        dbm: Int?,
        level: Int?,
        cellId: Long?,
        at: Long,
    ): Map<String, Any?> = mapOf(
        "mccmnc" to (validMccmnc(mccmnc) ?: validMccmnc(lastMccmnc)),
        "type" to type(generation, outOfService),
        "dbm" to dbm?.takeIf { !outOfService && it in -150..0 },
        "level" to if (outOfService) 0 else level?.takeIf { it in 0..4 },
        "cellId" to cellId?.takeIf { !outOfService && availableCell(it) }?.toString(),
        "at" to iso(at),
    )

    /**
     * "310260" passes, while "3102" (too short) and "31a26" (contains a letter) give null.
     */
    fun validMccmnc(value: String?): String? =
        value?.takeIf { it.length in 5..6 && it.all(Char::isDigit) }

    /**
     * Int.MAX_VALUE and Long.MAX_VALUE are the platform's unavailable markers for cell identities,
     * and negative values are rejected too.
     */
    fun availableCell(cellId: Long): Boolean =
        cellId >= 0 && cellId != Int.MAX_VALUE.toLong() && cellId != Long.MAX_VALUE

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
     * literal 'Z' is correct only because the zone is forced to UTC.
     */
    fun iso(at: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(at))
}
