package com.garvelin.logbook.fragment

class DeviceEventObserver(
    private val fragment: SyncFragment,
    private val guid: String
) {
    // Collects the device events that belong to this guid and hands them to the fragment.
    suspend fun observe() {
        val deviceEvents = fragment.fensalorDeviceManager.deviceEvents
        // Suspends until the event flow completes or the calling coroutine is cancelled.
        GuidFilteredDeviceEvents(deviceEvents, guid).collect(DeviceEventCollector(fragment))
    }
}
