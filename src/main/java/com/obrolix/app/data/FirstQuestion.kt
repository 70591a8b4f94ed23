/*
 * Holds the first question's two answers and exposes them as a map keyed by field name.
 */
package com.obrolix.app.data

/**
 * 最初の問い：destination（行き先）+ purpose（旅の目的）。
 */
data class FirstQuestion(
    val destination: String,
    val purpose: String
) {
    fun toMap(): Map<String, String> = mapOf(
        "destination" to destination,
        "purpose" to purpose
    )
}
