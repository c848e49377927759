/*
 * Backs a credentials form for a cloud connection. setUp reads the "cloudType" extra and resolves
 * the device type and connection, so it must run before title or connectWithCredentials are used.
 * credentialFieldsChanged reports through fieldsValid whether every field is filled.
 * connectWithCredentials sends the fields as JSON, and on success runs a post-connection sync and
 * reloads the cloud connections. Each path then ends by posting true to proceedFlow, and
 * isConnectionSuccess tells which outcome occurred.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.garvelin.data.models.device.CloudConnection
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.google.gson.Gson

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CloudConnectionCredentialsActivityViewModel(
    private val context: Context,
) : ViewModel(), KoinComponent {
    private val cloudConnectionsApi: CloudConnectionsApi by inject()

    lateinit var cloudType: String
    lateinit var syncDeviceType: SyncDeviceType
    lateinit var cloudConnection: CloudConnection
    /**
     * Set from the API callback before proceedFlow is posted, so an observer of proceedFlow can
     * read it to tell success from failure.
     */
    var isConnectionSuccess: Boolean = false

    fun setUp(intent: Intent) {
        // toString on a missing extra gives the text "null" rather than null, so that string is
        // what reaches getByName.
        cloudType = intent.getStringExtra("cloudType").toString()
        syncDeviceType = DeviceListManager.getByName(context, cloudType)
        // The !! throws if no cloud connection exists for the resolved type.
        cloudConnection = DeviceListManager.getCloudConnection(context, syncDeviceType)!!
        // The form starts invalid until credentialFieldsChanged reports input.
        fieldsValid.postValue(false)
    }

    val title: String
        get() = context.getString(R.string.connect_to_format, cloudConnection.name)

    fun getHintForInputType(cloudInputType: CloudConnection.InputField): String {
        return cloudInputType.title
    }

    // 129 = text | password variation, 1 = plain text
    fun getEditTextInputType(cloudInputType: CloudConnection.InputType): Int {
        return when (cloudInputType) {
            CloudConnection.InputType.PASSWORD -> 129
            else -> 1
        }
    }

    val proceedFlow = MutableLiveData<Boolean>()

    val fieldsValid = MutableLiveData<Boolean>()

    fun connectWithCredentials(
        inputFields: Map<String, String>,
    ) {
        // Each map entry becomes a JSON property, e.g. a map of "username" to "a" becomes
        // {"username":"a"}.
        val credentialsJsonObject = Gson().toJsonTree(inputFields).asJsonObject

        val body =
            CloudConnection.CredentialConnectionRequest(
                credentialsJsonObject,
            )
        cloudConnectionsApi
            .postConnectWithCredentials(
                syncDeviceType.toString(),
                body,
            ) { success, _ ->
                isConnectionSuccess = success
                // The connection is only synced and the list reloaded after a successful post.
                if (isConnectionSuccess) {
                    ServerSyncUtility.syncPostCloudConnection(
                        context,
                        object : ServerSyncSession.ServerSyncProgressListener {
                            override fun onStart(objectClass: Class<*>) {
                                // no-op
                            }

                            override fun onUpdate(
                                currentProgress: Int,
                                totalProgress: Int,
                            ) {
                                // no-op
                            }

                            override fun onComplete() {
                                // proceedFlow fires only once the reload reports back, so the next
                                // screen sees the updated connection list.
                                DeviceListManager.downloadCloudConnections(context) { _, _ ->
                                    proceedFlow.postValue(true)
                                }
                            }

                            override fun onError(error: Throwable) {
                                // A sync error still lets the flow continue, the same as a
                                // finished sync.
                                proceedFlow.postValue(true)
                            }
                        },
                    )
                } else {
                    proceedFlow.postValue(true)
                }
            }
    }

    fun credentialFieldsChanged(inputList: List<String>) {
        // True only when no entry is empty. An empty list gives 0 == 0, which counts as valid.
        fieldsValid.postValue(inputList.filter { it.isNotEmpty() }.size == inputList.size)
    }
}
