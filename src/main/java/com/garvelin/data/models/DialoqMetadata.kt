/*
 * Device metadata holding a serial number and selected insulins as mutable strings.
 */
package com.garvelin.data.models

class DialoqMetadata(
        var serialNumber: String,
        var selectedInsulins: String) : DeviceMetadata()
