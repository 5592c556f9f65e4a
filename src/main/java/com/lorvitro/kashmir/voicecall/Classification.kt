/*
 * Holds one classification with its confidence; toMap stores enumName under the key "enum".
 */
package com.lorvitro.kashmir.voicecall

data class Classification(
    val enumName: String,
    val value: String,
    val label: String,
    val confidence: Double,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "enum" to enumName,
        "value" to value,
        "label" to label,
        "confidence" to confidence,
    )
}
