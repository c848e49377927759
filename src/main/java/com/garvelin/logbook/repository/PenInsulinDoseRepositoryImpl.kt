/*
 * Builds the insulin and pen data the dose screens show, from database records and the compatible
 * pen list. Insulin and pen records are read on the injected IO context through
 * executeIOOperation, and the same helper wraps the insulin write in updateInsulin. The pen list
 * comes from CompatiblePenListManager, either awaited through its download callback or read from
 * its cache. The top-level extensions narrow that list to one sync device type, sort it by name
 * and map it to selectable pens. updateInsulin is the only write path: it loads the record,
 * applies the caller's change, stamps the sync time, saves it and clears the stats caches.
 */
package com.garvelin.logbook.repository

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.models.CompatiblePenDevice
import com.garvelin.data.models.CompatiblePenList
import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.ui.InsulinUi
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.utilities.getConnectivityStatus
import com.garvelin.library.utilities.getSyncDeviceType
import com.garvelin.localpersistence.CompatiblePenListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.networking.apiListener
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import com.fensalor.device.FensalorDeviceConfig
import java.sql.SQLException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import com.garvelin.library.ui.compose.GarvelinImageResource
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.toGkText

class PenInsulinDoseRepositoryImpl(
    private val context: Context,
    private val databaseHelper: GarvelinDatabaseHelper,
    private val ioDispatcher: CoroutineContext,
    private val compatiblePenListManager: CompatiblePenListManager
) : PenInsulinDoseRepository {

    /**
     * The pen list fetch may wait on a download; if it fails, the list is empty and no pen is
     * selected, but the insulin is still returned.
     */
    override suspend fun getInsulin(guid: String): InsulinUi {
        val insulin = getInsulinFromDb(guid)
        val deviceType = getSyncDeviceType(insulin)
        val compatiblePens = getSelectableCompatiblePens(deviceType).getOrElse {
            emptyList()
        }
        val selectedCompatiblePen =
            compatiblePens.find { it.id == insulin.referenceCompatiblePenIdValue }

        return InsulinUi(insulin, deviceType, compatiblePens, selectedCompatiblePen)
    }

    /**
     * The caller's change runs before the sync timestamp is set, so the timestamp is not
     * overwritten by the change. Only SQLException becomes a failed Result; other exceptions
     * propagate to the caller. Stats caches are cleared only after the write succeeds.
     */
    override suspend fun updateInsulin(
        guid: String,
        updateOperation: suspend (GKInsulin) -> Unit
    ): Result<GKInsulin> = executeIOOperation {
        try {
            val updatedInsulin = getInsulinFromDb(guid).apply {
                updateOperation(this)
                setSyncTimestampToNow(context, AppPreferences.getServerOffset(context))
            }
            databaseHelper.createOrUpdate(context, updatedInsulin, true)
            StatsDataSource.invalidateCaches(false)
            Result.success(updatedInsulin)
        } catch (e: SQLException) {
            logger.e("Failed update insulin with $guid", e)
            Result.failure(e)
        }
    }

    /**
     * A null device type from the insulin becomes NO_METER, so callers never see null.
     */
    override fun getSyncDeviceType(gkInsulin: GKInsulin): SyncDeviceType {
        return gkInsulin.getSyncDeviceType(context) ?: SyncDeviceType.NO_METER
    }

    /**
     * Turns the manager's callback into a suspend call. The isActive checks skip mapping and
     * resuming once the caller has been cancelled. A null error becomes an IllegalStateException,
     * so a failed Result always carries a throwable.
     */
    override suspend fun getSelectableCompatiblePens(
        syncDeviceType: SyncDeviceType
    ): Result<List<SelectableCompatiblePen>> = suspendCancellableCoroutine { cont ->
        compatiblePenListManager.getOrDownload(apiListener(
            onSuccess = { compatiblePenList ->
                if (cont.isActive) {
                    val selectable = compatiblePenList.sortAndMapCompatibleDevices(syncDeviceType)
                    cont.resume(Result.success(selectable))
                }
            },
            onError = { error ->
                if (cont.isActive) {
                    val throwable = error ?: IllegalStateException("Failed fetch compatible pens")
                    cont.resume(Result.failure(throwable))
                }
            }
        ))
    }

    /**
     * Looks only in the cached list and never waits for a download; an unknown id gives null.
     */
    override suspend fun getCompatiblePenById(referencePenId: String): CompatiblePenDevice? =
        getCachedCompatiblePenList().getById(referencePenId)

    override fun getCachedSelectableCompatiblePens(
        syncDeviceType: SyncDeviceType
    ): List<SelectableCompatiblePen> =
        getCachedCompatiblePenList().sortAndMapCompatibleDevices(syncDeviceType)

    /**
     * A missing pen or blank medication guid returns null without a database query.
     */
    override suspend fun getMedicationReferenceByPenId(referencePenId: String): GKMedicationReference? =
        executeIOOperation {
            val medicationGuid = getCompatiblePenById(referencePenId)?.medicationGuid.orEmpty()
            return@executeIOOperation if (medicationGuid.isNotEmpty()) {
                databaseHelper.medicationReferenceDao.queryForId(medicationGuid)
            } else null
        }

    /**
     * Returns null when no actively uploaded pen matches the config's guid, although the label is
     * still computed. The device type comes from the pen's referenceDeviceId and falls back to
     * NO_METER.
     */
    override suspend fun getFensalorDeviceData(fensalorDeviceConfig: FensalorDeviceConfig): FensalorDeviceData? {
        val insulinPen = getInsulinPenFromDb(fensalorDeviceConfig.guid)
        val connectivityStatus = fensalorDeviceConfig.getConnectivityStatus()
        val deviceType = SyncDeviceType.fromString(insulinPen?.referenceDeviceId) ?: SyncDeviceType.NO_METER
        val compatiblePenList = getCachedSelectableCompatiblePens(deviceType)
        // The fallback label is only used while the pen is in standby or disconnected
        val penTypeLabel = fensalorDeviceConfig.getPenTypeLabel(compatiblePenList)
            ?: if (connectivityStatus == ConnectedStatus.STANDBY || connectivityStatus == ConnectedStatus.DISCONNECTED) {
                // In any other state with no matching pen the label stays null.
                fensalorDeviceConfig.getFallbackPenTypLabel(deviceType, compatiblePenList)
            } else null

        return insulinPen?.let {
            FensalorDeviceData(
                guid = fensalorDeviceConfig.guid,
                penType = penTypeLabel,
                lastSync = DateUtil.formatDateAsISO8601GmtString(it.lastSyncTimestamp),
                serialNumber = it.serialNumber.orEmpty(),
                deviceVersion = it.deviceVersion,
                syncDeviceType = deviceType
            )
        }
    }

    /**
     * Matches the config's insulinPen id against the filtered list, so a pen outside this device
     * type gives null.
     */
    private fun FensalorDeviceConfig.getPenTypeLabel(compatiblePenList: List<SelectableCompatiblePen>): String? =
        compatiblePenList.find { it.id == insulinPen }?.label?.let { label ->
            context.getString(R.string.pen_plus_placeholder, label.asString(context))
        }

    /**
     * Starts with the no-pen text. Only SANOFI_SOLOSMART looks up a cached selection keyed by this
     * device's guid. If the cached id is absent from the list, the default text is kept.
     */
    private fun FensalorDeviceConfig.getFallbackPenTypLabel(
        syncDeviceType: SyncDeviceType, compatiblePenList: List<SelectableCompatiblePen>
    ): String {
        var penTypeLabel = context.getString(R.string.no_pen_selected)
        if (syncDeviceType == SyncDeviceType.SANOFI_SOLOSMART) {
            val selectionCache = AppPreferences.getSoloSmartInsulinSelectionCache(context)
            val pen = selectionCache[this.guid]?.let {
                compatiblePenList.find { pen -> pen.id == it }
            }
            pen?.label?.let { label ->
                penTypeLabel = context.getString(R.string.pen_plus_placeholder, label.asString(context))
            }
        }

        return penTypeLabel
    }

    private suspend fun getInsulinFromDb(guid: String): GKInsulin =
        executeIOOperation {
            databaseHelper.insulinDao.queryForId(guid)
        }

    private suspend fun getInsulinPenFromDb(guid: String): GKInsulinPen? =
        executeIOOperation {
            try {
                // Filters on both _id and activelyUploaded = true. queryForFirst gives null when
                // no row matches, and any SQL error is logged and also yields null.
                DatabaseHelper.getHelper(context).penDao.queryBuilder().where().eq("_id", guid)
                    .and().eq("activelyUploaded", true).queryForFirst()
            } catch (e: SQLException) {
                logger.e("Failed fetch insulin pen for fensalor device data $guid", e)
                null
            }
        }

    // Runs the action on the IO context inside its own coroutine scope
    private suspend fun <T> executeIOOperation(action: suspend () -> T): T = coroutineScope {
        // coroutineScope returns only when the action and anything it launched have finished;
        // withContext moves that work onto ioDispatcher.
        withContext(ioDispatcher) {
            action()
        }
    }

    /**
     * Cached reads go through getOrEmpty and do not await a download, unlike getOrDownload above.
     */
    private fun getCachedCompatiblePenList(): CompatiblePenList =
        compatiblePenListManager.getOrEmpty()

    private val logger: Logging = Logging.getLoggerForThisClass()
}

// Maps a pen id to its drawable, falling back to a generic pen image.
private fun String.imageFromPenId(): GarvelinImageResource.Drawable {
    // Matching is exact and case-sensitive; any other id, such as one in upper case, gets the
    // generic image.
    val drawableRes = when (this) {
        "lantus_solostar" -> R.drawable.lantus_solostar
        "lispro_solostar" -> R.drawable.lispro_solostar
        "toujeo_doublestar" -> R.drawable.toujeo_doublestar
        "toujeo_solostar" -> R.drawable.toujeo_solostar
        "suliqua_solostar" -> R.drawable.suliqua_solostar
        "apidra_solostar" -> R.drawable.apidra_solostar
        "aspart_solostar" -> R.drawable.aspart_solostar
        "trurapi_solostar" -> R.drawable.trurapi_solostar
        "admelog_solostar" -> R.drawable.admelog_solostar
        else -> R.drawable.generic_insulin_pen
    }
    return gkImageOf(drawableRes)
}

/**
 * Keeps devices whose referenceDeviceIds contain the enum's name string. They are sorted
 * case-insensitively, so "apidra" and "Admelog" come out as Admelog, then apidra. With NO_METER,
 * only devices that list "NO_METER" remain.
 */
fun CompatiblePenList.sortAndMapCompatibleDevices(
    syncDeviceType: SyncDeviceType
): List<SelectableCompatiblePen> {
    val compatibleInsulins = compatibleDevices
        .filter { it.referenceDeviceIds.contains(syncDeviceType.name) }
        .sortedBy { it.fullName.lowercase() }
    return compatibleInsulins.toSelectableInsulin()
}

/**
 * Keeps the input order and builds each pen's image from its id.
 */
fun List<CompatiblePenDevice>.toSelectableInsulin(): List<SelectableCompatiblePen> =
    map { device ->
        SelectableCompatiblePen(
            device.id,
            device.fullName.toGkText(),
            device.id.imageFromPenId(),
            device.unitsPerIncrement
        )
    }
