/*
 * Sends each device event to the matching handler on the sync fragment. Errors are logged under
 * the fragment's class name first, and any event that is not an error, data upload or progress
 * update is ignored.
 */
package com.garvelin.logbook.fragment

import com.fenlevio.fensalor.error.BaseError
import com.fensalor.event.FensalorDeviceEvent
import com.garvelin.util.Logging
import kotlinx.coroutines.flow.FlowCollector

class DeviceEventCollector(
    private val fragment: SyncFragment
) : FlowCollector<FensalorDeviceEvent> {
    override suspend fun emit(event: FensalorDeviceEvent) {
        if (event is FensalorDeviceEvent.Error) {
            Logging.getLogger(fragment.javaClass.simpleName).e("fensalor error: " + event.error)
            // The flag is true only when the error's base error is UPLOAD_FAILED.
            fragment.onDeviceError(event.error.baseError == BaseError.UPLOAD_FAILED)
        } else if (event is FensalorDeviceEvent.DataUpload) {
            fragment.onDataUpload()
        } else if (event is FensalorDeviceEvent.ProgressUpdate) {
            fragment.onProgressUpdate(event)
        }
    }
}
