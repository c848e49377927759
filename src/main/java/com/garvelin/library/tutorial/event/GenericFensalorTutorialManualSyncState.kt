package com.garvelin.library.tutorial.event

/**
 * The manual sync button's state, from the engine's device config: busy wins over connected.
 */
enum class GenericFensalorTutorialManualSyncState {
    BusySyncing,
    Connected,
    Disconnected,
}
