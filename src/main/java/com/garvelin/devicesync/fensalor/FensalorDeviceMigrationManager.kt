/*
 * Moves legacy devices into the Fensalor device manager by replaying their add requests on a
 * coroutine scope bound to the given main dispatcher. Each call launches one coroutine that adds
 * the requests in order. Then, back on the calling thread, it asks the manager to refresh its
 * background service if any request is a Bluetooth one. Failures inside the coroutine are logged
 * and reported through the exception handler instead of reaching the caller.
 */
package com.garvelin.devicesync.fensalor

import com.garvelin.eventlogging.EventLogging
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.util.Logging
import com.fensalor.event.FensalorAddBluetoothDeviceRequest
import com.fensalor.event.FensalorAddDeviceRequest
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FensalorDeviceMigrationManager(
    mainDispatcher: CoroutineContext,
    private val fensalorDeviceManager: DeviceManagerProtocol
) : FensalorDeviceMigration {

    private val logger = Logging.getLoggerForThisClass()
    /**
     * SupervisorJob keeps one failed migration from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    override fun migrateLegacyDevices(vararg addDeviceRequests: FensalorAddDeviceRequest) {
        val coroutineExceptionHandler =
            CoroutineExceptionHandler { _: CoroutineContext, exception: Throwable ->
                logger.e("Error migrating legacy devices to Fensalor", exception)
                EventLogging.logCrashlyticsException(IllegalStateException("Error migrating legacy devices to Fensalor"))
            }
        scope.launch(coroutineExceptionHandler) {
            addDeviceRequests.forEach { addDeviceRequest ->
                fensalorDeviceManager.addDevice(addDeviceRequest)
            }
        }
        for (addDeviceRequest in addDeviceRequests) {
            if (addDeviceRequest is FensalorAddBluetoothDeviceRequest) {
                fensalorDeviceManager.refreshBackgroundService()
                // Stops at the first Bluetooth request, so the refresh runs at most once per call.
                break
            }
        }
    }
}
