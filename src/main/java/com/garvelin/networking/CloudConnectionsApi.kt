/*
 * Describes callback-based operations for cloud connections: listing them, getting a connection or
 * Hedia URL, connecting with credentials and disconnecting. Each callback receives a nullable
 * result or Boolean flag together with a nullable Throwable.
 */
package com.garvelin.networking

import com.garvelin.data.models.device.CloudConnection

interface CloudConnectionsApi {
    fun getCloudConnections(callback: (List<CloudConnection>?, Throwable?) -> Unit)
    fun getConnectionUrl(
        connectionId: String,
        redirectUrl: String,
        callback: (CloudConnection.ConnectionResponse?, Throwable?) -> Unit
    )
    fun postConnectWithCredentials(
        id: String,
        request: CloudConnection.CredentialConnectionRequest,
        callback: (Boolean, Throwable?) -> Unit
    )
    fun getHediaUrl(id: String, callback: (CloudConnection.HediaUrlResponse?, Throwable?) -> Unit)
    fun disconnect(connectionId: String, callback: (Boolean, Throwable?) -> Unit)
}
