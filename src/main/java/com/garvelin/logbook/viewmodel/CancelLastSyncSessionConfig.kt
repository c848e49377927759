/*
 * Declares a ServerSyncConfig subtype that adds no members of its own.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.serversync.ServerSyncConfig

class CancelLastSyncSessionConfig : ServerSyncConfig()
