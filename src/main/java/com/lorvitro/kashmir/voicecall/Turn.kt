package com.lorvitro.kashmir.voicecall

/**
 * One conversation turn, serializable as a `seq`/`who`/`text`/`at` map.
 */
data class Turn(
    val seq: Int,
    val who: String,
    val text: String,
    val at: Long,
) {
    /**
     * Keys match the property names, and each value keeps its own type, so `seq` stays an Int and
     * `at` a Long.
     */
    fun toMap(): Map<String, Any?> =
        mapOf("seq" to seq, "who" to who, "text" to text, "at" to at)
}
