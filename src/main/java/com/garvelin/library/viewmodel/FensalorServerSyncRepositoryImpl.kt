/*
 * Looks up a device by guid, maps its type to a SyncDeviceType and starts a server sync for that
 * type's category, reporting the outcome as FensalorServerSyncEvent values. serverSync returns at
 * once and does its work in a coroutine on scope. The listener handed to ServerSyncUtility turns
 * each callback into an event for that device. Each event is emitted from its own launched
 * coroutine onto a shared flow that keeps no replay.
 */
package com.garvelin.library.viewmodel

import android.content.Context

import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.Logging
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class FensalorServerSyncRepositoryImpl(
    private val fensalorDeviceManager: DeviceManagerProtocol,
    ioCoroutineScope: CoroutineContext,
    private val context: Context,
) : FensalorServerSyncRepository {

    private val logger = Logging.getLoggerForThisClass()

    /**
     * SupervisorJob keeps one failed sync or emit coroutine from cancelling the scope and the
     * other coroutines launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioCoroutineScope)

    /**
     * With the default settings there is no replay, so a collector sees only events emitted after
     * it subscribes. An event emitted while nothing is collecting is lost.
     */
    private val _serverSyncEvents = MutableSharedFlow<FensalorServerSyncEvent>()
    override val serverSyncEvents: Flow<FensalorServerSyncEvent>
        get() = _serverSyncEvents.asSharedFlow()


    private fun createServerSyncListener(
        fensalorDevice: FensalorDeviceConfig
    ): ServerSyncSession.ServerSyncProgressListener {
        return (
            object : ServerSyncSession.ServerSyncProgressListener {
                override fun onComplete() {
                    emitEvent(_serverSyncEvents, FensalorServerSyncEvent.CompletedSync(fensalorDevice))
                }

                override fun onError(error: Throwable) {
                    emitEvent(_serverSyncEvents, FensalorServerSyncEvent.SyncError(fensalorDevice, error))
                }

                // objectClass is ignored, so every start produces the same StartSync event.
                override fun onStart(objectClass: Class<*>) {
                    emitEvent(_serverSyncEvents, FensalorServerSyncEvent.StartSync(fensalorDevice))
                }

                override fun onUpdate(progress: Int, total: Int) {
                    // Only progress is forwarded and total is dropped, so the event alone does not
                    // give a percentage.
                    emitEvent(_serverSyncEvents, FensalorServerSyncEvent.UpdateProgress(fensalorDevice, progress))
                }
            }
        )
    }

    /**
     * emit suspends and the listener callbacks are plain functions, so each event goes out from a
     * new coroutine on scope.
     */
    private fun <T> emitEvent(flow: MutableSharedFlow<T>, event: T) {
        scope.launch {
            flow.emit(event)
        }
    }

    private fun toSyncDeviceType(
        fensalorDeviceType: FensalorDeviceType
    ): SyncDeviceType? {
        // The first entry with a matching fensalorDeviceType wins; null when none matches.
        return SyncDeviceType.entries.find {
            it.fensalorDeviceType == fensalorDeviceType
        }
    }

    override fun serverSync(
        guid: String
    ) {
        scope.launch {
            // A missing device or an unmapped type only logs a warning and ends the coroutine. No
            // event is emitted, so collectors are not told.
            val fensalorDevice = fensalorDeviceManager.getDevice(guid) ?: run {
                logger.w("serverSync - No device found in Fensalor for guid $guid")
                return@launch
            }
            val syncDeviceType = toSyncDeviceType(fensalorDevice.fensalorDeviceType) ?: run {
                logger.w("serverSync - No match for SyncDeviceType for type ${fensalorDevice.fensalorDeviceType}")
                return@launch
            }
            logger.d("ServerSync with:\n$fensalorDevice\n$syncDeviceType")

            // The two touchscreen receiver types also end without a sync or any event.
            when (syncDeviceType) {
                SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER -> {
                    // touchscreen receivers are not synced here
                    return@launch
                }

                SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER -> {
                    // touchscreen receivers are not synced here
                    return@launch
                }

                else -> {
                    val listener = createServerSyncListener(fensalorDevice)
                    // The branches are tried in order and the first match wins, so a type that is
                    // both a CGM and a pump goes to syncCgms. Any type that matches no category
                    // falls through to syncReadings.
                    when {
                        syncDeviceType.isCgm() -> {
                            ServerSyncUtility.syncCgms(
                                context, listener
                            )
                        }

                        syncDeviceType.isInsulinPen() -> {
                            ServerSyncUtility.syncInsulinPens(
                                context, listener
                            )
                        }

                        syncDeviceType.isPump() -> {
                            ServerSyncUtility.syncPumps(
                                context, listener
                            )
                        }

                        else -> {
                            ServerSyncUtility.syncReadings(
                                context, listener
                            )
                        }
                    }
                }
            }
        }
    }
}
