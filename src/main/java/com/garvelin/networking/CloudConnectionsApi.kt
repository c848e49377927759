package com.garvelin.networking

import com.garvelin.data.models.device.CloudConnection

interface CloudConnectionsApi {
    fun getCloudConnections(callback: suspend (Result<CloudConnection.Response>) -> Unit)
    fun getConnectionUrl(
        connectionId: String,
        redirectUrl: String,
        callback: suspend (Result<CloudConnection.ConnectionResponse>) -> Unit
    )
    fun postConnectWithCredentials(
        id: String,
        request: CloudConnection.CredentialConnectionRequest,
        callback: suspend (Result<CloudConnection.ConnectionResponse>) -> Unit
    )
    fun getHediaUrl(id: String, callback: suspend (Result<CloudConnection.HediaUrlResponse>) -> Unit)
    fun disconnect(connectionId: String, callback: suspend (Result<Unit>) -> Unit)
}
