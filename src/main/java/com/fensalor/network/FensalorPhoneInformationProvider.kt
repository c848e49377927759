/*
 * Declares the device, app and identity values an implementation exposes.
 */
package com.fensalor.network

internal interface FensalorPhoneInformationProvider {
    val os: String

    val deviceManufacturer: String

    val deviceModel: String

    val applicationVersion: String

    val deviceId: String

    val softwareVersion: String
}
