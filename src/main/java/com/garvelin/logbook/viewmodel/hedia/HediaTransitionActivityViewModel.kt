/*
 * Fetches a web URL for a cloud connection while a minimum two-second timer runs, and posts true
 * on proceedAfterDelayOrFetch only once both have finished, or false if the fetch yields no URL.
 * setUp reads the cloud type from the Intent and resolves the stored device and connection. If the
 * connection already has a start date it requests a Hedia URL for the system time zone; otherwise
 * it requests a connection URL with a gkdl redirect. Whichever of the fetch callback and the timer
 * finishes second posts true, because each checks the other's state.
 */
package com.garvelin.logbook.viewmodel.hedia

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.coroutineScope
import com.garvelin.data.models.device.CloudConnection
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HediaTransitionActivityViewModel(
    val applicationContext: Application
) : ViewModel(), KoinComponent {

    private val cloudConnectionsApi: CloudConnectionsApi by inject()
    /**
     * The fetch callback reads this to tell whether the minimum delay has already passed.
     */
    private var timerJob: Job? = null

    /**
     * These lateinit fields are set only in setUp; reading them earlier throws.
     */
    lateinit var cloudType: String
    lateinit var syncDeviceType: SyncDeviceType
    lateinit var cloudConnection: CloudConnection

    var url: String? = null

    val proceedAfterDelayOrFetch = MutableLiveData<Boolean>()

    /**
     * Example: if the URL arrives after 500 ms, the timer is still running, so nothing is posted
     * and the timer posts true at 2000 ms; if it arrives at 3000 ms, the timer has completed and
     * true is posted here.
     */
    private fun proceedOrShowError(url: String?) {
        if (url != null) {
            this.url = url
            if (timerJob?.isCompleted == true) {
                proceedAfterDelayOrFetch.value = true
            }
        } else {
            // A missing URL reports failure at once, without waiting for the timer.
            proceedAfterDelayOrFetch.value = false
        }

    }

    fun setUp(intent: Intent) {
        // A missing extra becomes the text "null" through toString.
        cloudType = intent.getStringExtra("cloudType").toString()
        syncDeviceType = DeviceListManager.getByName(applicationContext, cloudType)
        // Throws if no cloud connection is stored for this device type.
        cloudConnection = DeviceListManager.getCloudConnection(applicationContext, syncDeviceType)!!
        if (null != cloudConnection.startDate) {
            cloudConnectionsApi.getHediaUrl(DateUtil.getSystemTimeZoneText()) { hediaData, error ->
                proceedOrShowError(hediaData?.url)
            }
        } else {
            cloudConnectionsApi.getConnectionUrl(
                syncDeviceType.toString(),
                "gkdl://cloud_connect_response"
            ) { connectionData, error ->
                proceedOrShowError(connectionData?.redirectUrl)
            }
        }
    }

    // Proceeds once the minimum delay has passed, provided the URL has already been fetched.
    fun startTimer(lifeCycleOwner: LifecycleOwner) {
        // Tied to the owner's lifecycle, so the job is cancelled and posts nothing once that
        // lifecycle is destroyed.
        timerJob = lifeCycleOwner.lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(TIMER_DURATION)
            if (url != null) {
                proceedAfterDelayOrFetch.value = true
            }
        }
    }

    companion object {
        /**
         * Milliseconds.
         */
        const val TIMER_DURATION = 2000L
    }
}
