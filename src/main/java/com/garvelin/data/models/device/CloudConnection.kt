/*
 * Models a cloud connection and the payloads around it: the connection's display texts, icon and
 * optional input fields, a credentials request body, and responses holding a URL or a redirect
 * URL. The outer class and its input fields are Serializable.
 */
package com.garvelin.data.models.device

import com.google.gson.JsonObject
import java.io.Serializable

class CloudConnection(
    var name: String,
    var integration: String,
    var garvelinCode: String,
    var iconUrl: String,
    var inputFields: MutableList<InputField>?,
    var text: String,
    var successText: String,
    var startDate: String?,
    var latestTransferAttempt: String?
) : Serializable {
    data class InputField(
        var id: String,
        var type: InputType,
        var title: String
    ) : Serializable

    /**
     * Each constant's raw string equals its own name.
     */
    enum class InputType(val raw: String) {
        INPUT("INPUT"),
        PASSWORD("PASSWORD");
    }

    data class CredentialConnectionRequest(var credentials: JsonObject)
    data class HediaUrlResponse(var url: String)
    data class ConnectionResponse(var redirectUrl: String)

    /**
     * The user's cloud connections, as GET cloud_connections answers.
     */
    data class Response(var cloudConnections: List<CloudConnection>)
}
