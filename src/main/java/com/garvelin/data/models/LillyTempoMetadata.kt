/*
 * Device metadata holding the last uploaded dose and event sequence numbers.
 */
package com.garvelin.data.models

class LillyTempoMetadata(
        var lastUploadedDoseSeq: Int,
        var lastUploadedEventSeq: Int) : DeviceMetadata()
