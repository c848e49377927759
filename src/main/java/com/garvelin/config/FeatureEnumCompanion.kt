/*
 * Reverse lookup from a key string to an enum constant, giving null when unknown.
 */
package com.garvelin.config

interface FeatureEnumCompanion<out T : FeatureEnum> {
    fun fromString(s: String): T?
}
