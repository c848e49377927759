/*
 * Lets shared code read a tutorial activity's device type and finish it.
 */
package com.garvelin.library.activity

import com.garvelin.syncdevicetypes.SyncDeviceType

interface TutorialActivity {

    val syncDeviceType: SyncDeviceType?

    fun finishWithResult(resultCode: Int)

    fun removePendingFensalorDevice()
}
