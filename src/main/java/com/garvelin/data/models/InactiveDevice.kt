/*
 * Pairs a device guid with an optional timestamp that defaults to null.
 */
package com.garvelin.data.models

data class InactiveDevice(
    val guid: String,
    val timestamp: Long? = null
)
