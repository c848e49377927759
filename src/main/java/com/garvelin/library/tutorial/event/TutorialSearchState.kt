package com.garvelin.library.tutorial.event

/**
 * Scanning for a new device, or waiting for a known one to connect for a manual sync.
 */
enum class TutorialSearchState {
    Scanning,
    DisconnectedManualSync,
}
