/*
 * Holds a tracking number and its URL as two non-null strings, with no format checks.
 */
package com.garvelin.library.models

data class Tracking(val trackingNumber: String, val trackingUrl: String)
