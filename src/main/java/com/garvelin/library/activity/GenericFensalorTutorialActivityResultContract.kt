/*
 * Launches the generic tutorial activity for a device type and an optional GUID, and reports only
 * whether it ended with RESULT_OK. createIntent builds the tutorial intent and passes it through
 * StartActivityForResult; parseResult turns the result code into a Boolean.
 */
package com.garvelin.library.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.garvelin.syncdevicetypes.SyncDeviceType
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

object GenericFensalorTutorialActivityResultContract : ActivityResultContract<
    GenericFensalorTutorialActivityResultContract.GenericFensalorTutorialActivityResultContractInput,
    Boolean
>() {

    // This is one shared instance, and only its createIntent is used.
    private val startActivityResultContract = ActivityResultContracts.StartActivityForResult()

    override fun createIntent(
        context: Context,
        input: GenericFensalorTutorialActivityResultContractInput
    ): Intent {
        // Extras from extraIntentData are merged onto the tutorial intent before StartActivityForResult
        // wraps it; a null extraIntentData adds nothing.
        return GenericFensalorTutorialActivity
            .createIntent(context, input.syncDeviceType, input.guid)
            .apply { input.extraIntentData?.let { putExtras(it) } }
            .let { startActivityResultContract.createIntent(context, it) }
    }

    // Cancellation and every other code give false, and any returned intent is ignored.
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        return resultCode == Activity.RESULT_OK
    }

    // Only the extras of extraIntentData are copied; its action and data are not.
    data class GenericFensalorTutorialActivityResultContractInput(
        val syncDeviceType: SyncDeviceType,
        val guid: String?,
        val extraIntentData: Intent? = null
    )
}
