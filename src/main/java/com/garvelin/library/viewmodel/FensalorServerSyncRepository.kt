/*
 * Contract for triggering a sync by device guid and observing its events.
 */
package com.garvelin.library.viewmodel

import kotlinx.coroutines.flow.Flow

interface FensalorServerSyncRepository {
    val serverSyncEvents: Flow<FensalorServerSyncEvent>
    fun serverSync(guid: String)
}
