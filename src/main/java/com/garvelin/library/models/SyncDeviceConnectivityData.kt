/*
 * Couples a ConnectedStatus with a ConnectionString label; both fields are required and non-null,
 * with no defaults.
 */
package com.garvelin.library.models

import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.library.enums.ConnectionString

data class SyncDeviceConnectivityData(
    val connectedStatus: ConnectedStatus,
    val connectivityLabel: ConnectionString
)
