/*
 * Carries the parameters for a detailed food lookup; every field may be null.
 */
package com.garvelin.networking

data class DetailedFoodRequest(
    val uniqueId: String?,
    val isBranded: Boolean?,
    val apiKey: String?,
    val garvelinCode: String?,
    val appVersion: String?,
    val cookie: String?,
    val locale: String?
)
