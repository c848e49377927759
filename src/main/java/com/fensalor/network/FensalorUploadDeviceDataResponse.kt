/*
 * Holds the event id string returned for a device data upload.
 */
package com.fensalor.network

data class FensalorUploadDeviceDataResponse(val eventId: String)
