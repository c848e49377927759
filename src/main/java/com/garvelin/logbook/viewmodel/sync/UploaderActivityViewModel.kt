/*
 * Backs the uploader instructions screen. It exposes text, a link and device info drawn from
 * string resources and the launching Intent, logs analytics events, and asks the server to email
 * instructions for the selected devices. Assign intent before using any member that reads it,
 * because those getters read the extras on every access. sendEmail reports its outcome only by
 * posting to action, and it sets emailSent on success.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.Spanned

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.garvelin.data.models.device.DeviceList
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.library.servertasks.PostUploaderInstructionsEmailTaskApi
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.sync.UploaderActivityActions
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil
import com.segment.analytics.Properties

import java.util.Date

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UploaderActivityViewModel(val context: Context) : ViewModel(), KoinComponent {

    /**
     * Koin resolves this lazily, so the task is created only when sendEmail reaches the network
     * call.
     */
    private val task by inject<PostUploaderInstructionsEmailTaskApi>()
    /**
     * Observed by the screen. Values go through postValue, so the task callbacks may deliver them
     * from any thread.
     */
    val action = MutableLiveData<UploaderActivityActions>()
    var emailSent = false
    lateinit var intent: Intent
    val hereInstructionsText: String
        get() = context.getString(R.string.garvelin_uploader_here)

    val instructionsText: Spanned
        get() = Html.fromHtml(context.getString(R.string.garvelin_uploader_instructions))

    /**
     * Only the first entry of the selectedDevices extra counts, and its name is mapped to a
     * SyncDeviceType. A missing list, an empty list or a NO_METER result all yield null.
     */
    val syncDeviceType: SyncDeviceType?
        get() {
            val device = intent.getParcelableArrayListExtra<DeviceList.Device>("selectedDevices")?.firstOrNull()
            return device?.let {
                val deviceType = SyncDeviceType.fromString(it.name)
                if (deviceType != SyncDeviceType.NO_METER) deviceType else null
            }
        }

    val uploaderSupportUri: Uri
        get() = Uri.parse(context.getString(R.string.garvelin_uploader_instructions_url))

    val isEnrollment: Boolean
        get() = intent.getStringExtra("source") == SOURCE_ENROLLMENT

    /**
     * This is the colour resource id, not a resolved colour value, so callers must resolve it
     * against a Context.
     */
    val linkColor: Int
        get() = R.color.actionPrimary

    /**
     * Records the start event with the current time as an ISO 8601 GMT string and the source
     * extra, which is null when the Intent carries none.
     */
    fun logActivityStart() {
        val properties = Properties().apply {
            put(
                EventProperty.POST_EN_UPLOADER_START_TIMESTAMP.toString(),
                DateUtil.formatDateAsISO8601GmtString(Date())
            )
            put(
                EventProperty.SOURCE_LOWERCASE.toString(),
                intent.getStringExtra("source")
            )
        }
        EventLogging.logEvent(AnalyticsEvent.POST_EN_UPLOADER_START, properties)

    }

    fun logInstructionsLinkClick() {
        EventLogging.logEvent(
            AnalyticsEvent.POST_EN_UPLOADER_CLICKED_INSTRUCTIONS,
            EventLoggingConstants.EventProperty.POST_EN_UPLOADER_START_TIMESTAMP,
            DateUtil.formatDateAsISO8601GmtString(Date())
        )
    }

    private fun logEmailBtnClick() {
        EventLogging.logEvent(
            AnalyticsEvent.POST_EN_UPLOADER_SENT_EMAIL,
            EventLoggingConstants.EventProperty.POST_EN_UPLOADER_START_TIMESTAMP,
            DateUtil.formatDateAsISO8601GmtString(Date())
        )
    }

    fun sendEmail() {
        // Logged before the network check, so the click is recorded even when no request is made.
        logEmailBtnClick()
        if (!NetworkUtil.isNetworkAvailable(context)) {
            action.postValue(UploaderActivityActions.NoInternetConnection)
        } else {
            // Sends the ids of every selected device. If the extra is absent, the elvis branch
            // posts CallError without calling the task.
            val devices = intent.getParcelableArrayListExtra<DeviceList.Device>("selectedDevices")?.map { it.id }?.toTypedArray()
            devices?.let { guids ->
                task.execute(guids, {
                    action.postValue(UploaderActivityActions.Success)
                    emailSent = true
                }, {
                    action.postValue(UploaderActivityActions.CallError)
                })
            } ?: action.postValue(UploaderActivityActions.CallError)
        }
    }

    companion object {
        const val SOURCE_ENROLLMENT = "enrollment"
    }
}
