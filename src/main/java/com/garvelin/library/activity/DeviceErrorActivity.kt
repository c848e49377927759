/*
 * Shows an error screen for a synced device and returns the device details as the activity result.
 * onCreate binds the views and reads the device type, error type, serial and event guid from the
 * intent extras, then setDeviceContent fills in the text. Only the Novo Nordisk Dialoq type has
 * content; any other type finishes at once. Both buttons finish through closeActivity, which sends
 * the same four values back to the caller. The action button returns BLE_COMMUNICATION_ERROR for
 * BLE communication errors and RESULT_OK for everything else.
 */
package com.garvelin.library.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import com.garvelin.devicesync.util.DialoqUtility
import com.garvelin.library.R
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.Logging

class DeviceErrorActivity : AppCompatActivity() {
    private var guid: String = ""
    private var serialNumber: String = ""
    private var syncDeviceType: SyncDeviceType? = null
    private var deviceErrorType: DeviceErrorType? = null
    private lateinit var deviceImage: AppCompatImageView
    private lateinit var subText: GarvelinTextView
    private lateinit var titleText: GarvelinTextView
    private lateinit var closeButton: AppCompatImageButton
    private lateinit var actionButton: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_error)

        deviceImage = findViewById(R.id.deviceImage)
        subText = findViewById(R.id.subText)
        titleText = findViewById(R.id.titleText)
        closeButton = findViewById(R.id.closeButton)
        actionButton = findViewById(R.id.actionButton)

        if (intent.extras != null) {
            val syncDeviceType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // API 33 and above use the typed overload. Older versions use the deprecated
                    // call with a safe cast, so a value of the wrong type becomes null.
                    intent.extras!!.getSerializable(
                        EXTRA_SYNC_DEVICE_TYPE,
                        SyncDeviceType::class.java
                    )
                else
                    @Suppress("DEPRECATION") intent.extras!!.getSerializable(EXTRA_SYNC_DEVICE_TYPE) as? SyncDeviceType

            syncDeviceType?.let {
                // The guid is read before the serial because getSerialFromGuid depends on it as
                // the fallback source.
                guid = intent.extras!!.getString(EXTRA_EVENT_GUI) ?: ""
                serialNumber = intent.extras!!.getString(EXTRA_DEVICE_SERIAL)
                    ?: getSerialFromGuid()
                deviceErrorType =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.extras!!.getSerializable(EXTRA_DEVICE_ERROR_TYPE, DeviceErrorType::class.java)
                    else
                        @Suppress("DEPRECATION")
                        intent.extras!!.getSerializable(EXTRA_DEVICE_ERROR_TYPE) as? DeviceErrorType
                // The field is set only when the type extra parsed, and it is the value checked
                // below.
                this@DeviceErrorActivity.syncDeviceType = syncDeviceType
                setDeviceContent()
            }
        }

        // This refers to the field, which is still null when there are no extras or the type extra
        // is missing or of the wrong type.
        if (syncDeviceType == null) {
            // We should get here only if there is data missing in the intent
            closeActivity()
        }
    }

    /**
     * Returns an empty string when the guid is empty or when no stored address or serial exists
     * for it.
     */
    private fun getSerialFromGuid(): String = if (guid.isEmpty()) {
        ""
    } else {
        BleMeterStorageManager.getAddressFromGuid(this, guid)?.let {
            BleMeterStorageManager.getSerialNumberForAddress(this, it)
        } ?: ""
    }

    private val logger = Logging.getLoggerForThisClass()

    private fun setDeviceContent() = when (syncDeviceType) {
        SyncDeviceType.NOVO_NORDISK_DIALOQ -> setNovoNordiskDialoqContent()
        else -> {
            closeActivity()
        }
    }.also {
        actionButton.setOnClickListener {
            if (deviceErrorType == DeviceErrorType.BLE_COMMUNICATION) closeActivity(BLE_COMMUNICATION_ERROR) else closeActivity()
        }
        closeButton.setOnClickListener { closeActivity() }
    }

    private fun setNovoNordiskDialoqContent() {
        // The URL is fetched for every error type, but only the RECALL text uses it.
        val recallUrl = DialoqUtility.getNovoNordiskRecallUrl(this)
        when (deviceErrorType) {
            DeviceErrorType.BLE_COMMUNICATION -> {
                titleText.text = getString(R.string.dialoq_ble_failed_communication_notification_title)
                // An empty serial still fills the format placeholder, leaving a blank in the
                // message.
                subText.text = String.format(getString(R.string.dialoq_ble_failed_communication_activity_message), serialNumber)
                actionButton.text = getString(R.string.try_again)
            }
            DeviceErrorType.RECALL -> {
                titleText.text = getString(R.string.dialoq_recalled_title)
                // The formatted string is parsed as HTML, and LinkMovementMethod makes its links
                // clickable.
                subText.text = Html.fromHtml(String.format(getString(R.string.dialoq_recalled_activity_message), recallUrl, serialNumber), 0)
                subText.movementMethod = LinkMovementMethod.getInstance()
            }
            else -> {
                // This branch covers a null error type as well as any unhandled value.
                logger.w("Not handling device error type: $deviceErrorType in setNovoNordiskDialoqContent")
                closeActivity()
            }
        }

        deviceImage.setImageResource(R.drawable.pen_novo_dialoq_error)
    }

    /**
     * All inputs go back in the result intent, so the caller can tell which device and error the
     * screen was for.
     */
    private fun closeActivity(result: Int = RESULT_OK) {
        val extras = Intent().apply {
            putExtra(EXTRA_SYNC_DEVICE_TYPE, syncDeviceType)
            putExtra(EXTRA_DEVICE_SERIAL, serialNumber)
            putExtra(EXTRA_DEVICE_ERROR_TYPE, deviceErrorType)
            putExtra(EXTRA_EVENT_GUI, guid)
        }
        setResult(result, extras)
        finish()
    }

    companion object {
        const val EXTRA_SYNC_DEVICE_TYPE = "sync_device_type"
        const val EXTRA_DEVICE_ERROR_TYPE = "device_error_type"
        const val EXTRA_DEVICE_SERIAL = "device_serial_number"
        const val EXTRA_EVENT_GUI = "event_guid"

        /**
         * Result code the action button returns when the error type is BLE_COMMUNICATION.
         */
        const val BLE_COMMUNICATION_ERROR = 203
    }
}
