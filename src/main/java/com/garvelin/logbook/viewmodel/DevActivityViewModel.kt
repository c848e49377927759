/*
 * Backs a developer menu whose entries write test data straight into the local database, change
 * stored preferences, or start server syncs. getItems builds each entry as a string resource id
 * paired with a click action that closes over the caller's Context. Every action is independent of
 * the others: it gets DatabaseHelper afresh, writes rows or preferences, and reports through a
 * Toast or a dialog. The two app-config dialogs share one order of calls: read the current config,
 * edit a copy, confirm with a warning, then set the ignore-backend flag before storing the edited
 * config. The view model keeps no state of its own.
 */
package com.garvelin.logbook.viewmodel

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.config.AppConfig
import com.garvelin.config.FeatureFlag
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.SourceType
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay
import com.garvelin.data.models.MedicationConstants
import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil

import java.util.Date
import java.util.UUID

/**
 * cloudConnectionsApi is used only by disconnectHedia; every other action works through static
 * helpers and the Context it is given.
 */
class DevActivityViewModel(
    val cloudConnectionsApi: CloudConnectionsApi
) : ViewModel() {

    /**
     * One menu row. textId is a string resource id for the label, and onClick is the action to run
     * for that row.
     */
    data class DevItem(
        val textId: Int,
        val onClick: () -> Unit
    )

    /**
     * Builds a new list of eleven entries on every call, and each lambda captures the given
     * context. The three pattern entries all go through show(), and the title passed in is what
     * decides which table it writes to.
     */
    fun getItems(context: Context): List<DevItem> {
        return listOf(
            DevItem(R.string.simulate_novopen_sync) { simulateNovoPenSync(context) },
            DevItem(R.string.mock_app_config_available_features) { openMockAppConfigAvailableFeaturesDialog(context) },
            DevItem(R.string.mock_app_config_device_features) { openMockAppConfigDeviceFeaturesDialog(context) },
            DevItem(R.string.reset_goals) { resetGoals(context) },
            DevItem(R.string.add_summary_statement) {
                // The summary dialog is the only caller that passes status and detail choices, so
                // it is the only one that shows spinners.
                show(
                    context,
                    "Add summary statement",
                    arrayOf("significant_improvement", "improving", "regressing", "no_change", "change_NA"),
                    arrayOf("hypo", "hyper", "in_range", "mean")
                )
            },
            DevItem(R.string.add_best_days) { show(context, "Add best days") },
            DevItem(R.string.add_time_of_days) { show(context, "Time of day") },
            DevItem(R.string.break_server_sync) { createDummyPen(context) },
            DevItem(R.string.disconnect_hedia) { disconnectHedia(context) },
            DevItem(R.string.mock_hedia_device) { createMockHediaPump(context) },
            DevItem(R.string.simulate_crash) { simulateCrash() }
        )
    }

    /**
     * Builds its dialog in code as a vertical layout holding up to two spinners and a days field.
     * The title string is shown to the user and also picks the kind of row written on OK: "Add
     * summary statement" writes a summary row, "Add best days" writes a best-days row, and any
     * other title writes a time-of-day row. The callers in getItems must therefore pass these
     * exact strings.
     */
    fun show(context: Context, title: String, statuses: Array<String> = arrayOf(), details: Array<String> = arrayOf()) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        val statusSpinner = Spinner(context)
        statusSpinner.setPadding(30, 30, 30, 30)
        statusSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, statuses)
        val detailSpinner = Spinner(context)
        detailSpinner.setPadding(30, 30, 30, 30)
        detailSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, details)
        val daysAgo = EditText(context)
        // The default of 14 makes each new row cover the last two weeks unless it is edited. The
        // field must hold a whole number, because OK applies toInt to its text.
        daysAgo.setText("14")
        // Empty arrays, the defaults, leave that spinner out of the layout. Only the summary
        // branch reads spinner positions, and that caller always supplies both arrays.
        if (statuses.isNotEmpty()) {
            mainLayout.addView(statusSpinner)
        }
        if (details.isNotEmpty()) {
            mainLayout.addView(detailSpinner)
        }
        mainLayout.addView(daysAgo)
        builder.setView(mainLayout)
        // Every OK press makes a new random id, so pressing repeatedly adds separate rows rather
        // than replacing the previous one.
        builder.setPositiveButton("OK") { _, _ ->
            val uuid = UUID.randomUUID().toString()
            // Only a stored source of exactly "cgm" gives "cgm". Any other value gives "smbg".
            val gluco = if (AppPreferences.getGlucoseDataSource(context) == "cgm") "cgm" else "smbg"
            if (title == "Add summary statement") {
                // The selected positions index straight into the same arrays that fed the
                // adapters, so the labels and the stored values always match.
                val status = statuses[statusSpinner.selectedItemPosition]
                val detail = details[detailSpinner.selectedItemPosition]
                val dao = DatabaseHelper.getHelper(context).patternsSummaryStatementsDao
                dao.createOrUpdate(
                    GKPatternsSummaryStatements().apply {
                        this.detail = detail
                        commentStatement = "Test comment statement"
                        this.status = status
                        emoji = "great"
                        descriptiveStatement = "Test desc statement $uuid with $detail and $status"
                        errorMessage = "Success"
                        intervalEndDate = DateUtil.nowLocal
                        // The same days value sets both the span and the start date. For example,
                        // with 14 the span is 14 and intervalStartDate is 14 days before now,
                        // while intervalEndDate is now.
                        dateIntervalSpan = daysAgo.text.toString().toInt()
                        errorCode = 0
                        intervalStartDate = DateUtil.getDateOfDaysAgo(daysAgo.text.toString().toInt())
                        id = uuid
                        dataType = gluco
                        updatedAt = DateUtil.nowLocal
                        syncTimestamp = DateUtil.nowLocal
                    }
                )
            } else if (title == "Add best days") {
                val dao = DatabaseHelper.getHelper(context).patternsBestDaysDao
                dao.createOrUpdate(
                    GKPatternsBestDays().apply {
                        id = uuid
                        bestDays = "Best days are $uuid"
                        intervalStartDate = DateUtil.getDateOfDaysAgo(daysAgo.text.toString().toInt())
                        errorMessage = "Success"
                        intervalEndDate = DateUtil.nowLocal
                        dateIntervalSpan = daysAgo.text.toString().toInt()
                        dataType = gluco
                        updatedAt = DateUtil.nowLocal
                        errorCode = 0
                        shortStatement = "Best days $uuid"
                        syncTimestamp = DateUtil.nowLocal
                    }
                )
            } else {
                // Fallback branch for any title that is not one of the two checked above.
                val dao = DatabaseHelper.getHelper(context).patternsTimeOfDaysDao
                dao.createOrUpdate(
                    GKPatternsTimeOfDay().apply {
                        id = uuid
                        intervalStartDate = DateUtil.getDateOfDaysAgo(daysAgo.text.toString().toInt())
                        errorMessage = "Success"
                        intervalEndDate = DateUtil.nowLocal
                        dateIntervalSpan = daysAgo.text.toString().toInt()
                        dataType = gluco
                        updatedAt = DateUtil.nowLocal
                        errorCode = 0
                        bgType = "Hypo"
                        shortStatement = "Time of day $uuid"
                        syncTimestamp = DateUtil.nowLocal
                    }
                )
            }
        }
        // Cancel only dismisses the dialog, so nothing is written.
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val dialog: Dialog = builder.create()
        dialog.show()
    }

    /**
     * Works as a toggle on a single marker pen found by its reference id. The first call stores
     * the pen and the next call deletes it. The Toast asks for a restart only after the pen has
     * been created.
     */
    private fun createDummyPen(context: Context) {
        val helper = DatabaseHelper.getHelper(context)
        // Takes only the first match, so if several pens share the marker id, each call deletes
        // just one of them.
        val existingDemoPen = helper.penDao.queryBuilder().where().eq("referenceDeviceId_", "SOME_INVALID_REF_ID").queryForFirst()
        if (existingDemoPen != null) {
            helper.deleteObject(existingDemoPen)
            Toast.makeText(context, "Deleted breaking object", Toast.LENGTH_LONG).show()
        } else {
            val pen = GKInsulinPen().also {
                it.activelyUploaded = true
                it.clientDeviceOffset = 0
                it.hidden = false
                it.referenceDeviceId_ = "SOME_INVALID_REF_ID"
                it.serialNumber_ = "MOCK_NOVOPEN"
            }
            DatabaseHelper.getHelper(context).createOrUpdate(context, pen)
            Toast.makeText(context, "Created breaking object, please restart app", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the first pump with the cloud pump reference id that is not soft-deleted, or null
     * when there is none. A soft-deleted pump is therefore ignored and does not block a new mock.
     */
    private fun getMockHediaPump(context: Context): GKPump? {
        val helper = DatabaseHelper.getHelper(context)
        return helper.pumpDao.queryBuilder()
            .where()
            .eq("referenceDeviceId", SyncDeviceType.HEDIA_CLOUD.toString())
            .and()
            .eq("softDeleted", false)
            .queryForFirst()
    }

    /**
     * Both callback results are ignored. After the disconnect call returns, the cloud connections
     * list is downloaded again, and the Toast appears once that download calls back, whatever the
     * outcome.
     */
    private fun disconnectHedia(context: Context) {
        cloudConnectionsApi.disconnect(SyncDeviceType.HEDIA_CLOUD.toString()) { _, _ ->
            DeviceListManager.downloadCloudConnections(context) { _, _ ->
                Toast.makeText(context, "Hedia disconnected", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Adds a mock cloud pump with one suggested bolus, unless a live pump of that type is already
     * present. In either case it then starts a pump sync through a listener that does nothing, so
     * the only feedback is the Toast.
     */
    private fun createMockHediaPump(context: Context) {
        val text = if (getMockHediaPump(context) != null) {
            "Hedia cloud mock already added"
        } else {
            val mockPump = GKPump().apply {
                this.brand = "Hedia"
                this.model = "HediaCloud"
                this.serialNumber = "1807"
                clientDeviceOffset = 0
                lastSyncTimestamp = Date()
                referenceDeviceId = SyncDeviceType.HEDIA_CLOUD.toString()
                activelyUploaded = true
            }
            val helper = DatabaseHelper.getHelper(context)
            helper.createOrUpdate(context, mockPump)
            // Reads the stored pump back so that the bolus gets its pumpGuid from the saved row.
            // If this read returns null, the bolus is saved with a null pumpGuid.
            val hediaPump = getMockHediaPump(context)
            val bolus = GKBolus().apply {
                insulinDelivered = 0f
                insulinProgrammed = 0f
                bloodGlucoseInput = 11100
                carbsInput = 25f
                insulinOnBoard = 0.357f
                insulinRecommendationForCorrection = 5f
                // A negative carb recommendation is stored just as written.
                insulinRecommendationForCarbs = -2.60f
                type = GKBolus.Type.SUGGESTED
                pumpGuid = hediaPump?.pumpGuid
                pumpTimestamp = Date()
            }
            helper.createOrUpdate(context, bolus)
            "Hedia cloud mock created"
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        // The sync runs even when the mock already existed, so this entry can also be used just to
        // push pumps.
        ServerSyncUtility.syncPumps(context, object : ServerSyncSession.ServerSyncProgressListener {
            override fun onStart(objectClass: Class<*>) {}
            override fun onUpdate(successCount: Int, syncedCount: Int) {}
            override fun onError(error: Throwable) {}
            override fun onComplete() {}
        })
    }

    /**
     * Throws from inside the click action, and nothing here catches it, so the exception reaches
     * the caller of onClick.
     */
    private fun simulateCrash() {
        throw Exception("Just a crash sim from the dev menu, nothing to worry about...")
    }

    /**
     * Runs a scripted pen sync while showing each step in one non-cancelable dialog. The steps
     * are: an age check, agreeing to the partner consent, finding or creating the pen, building a
     * sync event, adding one insulin dose, storing everything, and syncing those three classes to
     * the server. The OK button is shown again on each path that ends, whether that is the age
     * refusal, a consent error, a sync error, or completion.
     */
    private fun simulateNovoPenSync(context: Context) {
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.simulate_novopen_sync)
            .setMessage("")
            .setCancelable(false)
            .setPositiveButton(R.string.ok, null)
            .show()

        // Keep the OK button hidden until the simulated sync has finished
        dialog.setCanceledOnTouchOutside(false)
        // The builder's show() has already created the dialog. getButton returns null before that
        // point, so this line has to come after show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.INVISIBLE

        // A user under the stored majority age stops here, before any consent or data is written.
        if (DateUtil.isMinor(AppPreferences.getGKUser(context).dateOfBirthGMT, AppPreferences.getMajorityAge(context))) {
            dialog.setMessage("No NovoPen surveys for you, child! Go talk to your parents!")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
            return
        }

        dialog.setMessage("Agreeing to NovoPen consents...")
        val consent = PartnerConsent(
            partner = GKConsent.AgreementType.NOVO_NORDISK.json,
            cdnLocation = "",
            version = "1.0",
            choice = PartnerConsent.Choice.AGREE
        )

        // Every later step runs inside this callback, so nothing is stored unless the consent
        // update reports no throwable.
        ConsentsManager.updatePartnerConsent(consent) { _, throwable ->
            if (throwable != null) {
                dialog.setMessage("Error occurred: ${throwable.localizedMessage}")
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
            } else {
                val helper = DatabaseHelper.getHelper(context)

                dialog.setMessage("Checking for NovoPen smart pen...")
                // Reuses the first pen with the pen device type if one exists. Otherwise it
                // creates one, so repeated runs share a single pen.
                var pen = helper.penDao.queryBuilder()
                    .where()
                    .eq(
                        "referenceDeviceId_",
                        SyncDeviceType.NOVO_NOVOPEN.toString()
                    )
                    .queryForFirst()

                if (pen == null) {
                    dialog.setMessage("No pen found, creating new pen...")
                    pen = GKInsulinPen().apply {
                        activelyUploaded = true
                        clientDeviceOffset = 0
                        hidden = false
                        referenceDeviceId_ = SyncDeviceType.NOVO_NOVOPEN.toString()
                        serialNumber_ = "MOCK_NOVOPEN"
                    }

                    helper.createOrUpdate(context, pen)
                }

                dialog.setMessage("Creating sync event..")
                // The sync event is built before the insulin because the insulin copies its
                // syncTimestamp. This ties the dose to this event.
                val syncEvent = GKSyncEvent.create(
                    context,
                    pen,
                    DateUtil.nowLocal,
                    AppPreferences.getServerOffset(context)
                )
                syncEvent.sourceType = SourceType.INSULIN_PEN.toString()

                dialog.setMessage("Adding new GKMedication...")
                val insulin = GKInsulin("novopenMockSyncMedication", 10.0, "units", MedicationConstants.InsulinType.BOLUS).apply {
                    timestampGMT = DateUtil.nowGMT
                    syncTimestamp = syncEvent.syncTimestamp
                }

                // The pen is stored again after the event is built, even when it was just created
                // above.
                helper.createOrUpdate(context, insulin)
                helper.createOrUpdate(context, pen)
                helper.createOrUpdate(context, syncEvent)

                dialog.setMessage("Server syncing...")
                // Limits the sync to the three classes written in this run. The listener calls
                // super first so the shared handling in LogbookServerSyncUtility.Listener still
                // runs before the dialog is updated.
                ServerSyncUtility.sync(context, listOf(GKInsulin::class.java, GKInsulinPen::class.java, GKSyncEvent::class.java), object : LogbookServerSyncUtility.Listener(context) {
                    override fun onComplete() {
                        super.onComplete()
                        dialog.setMessage("All done!")
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
                    }

                    override fun onError(error: Throwable) {
                        super.onError(error)
                        dialog.setMessage("Error occurred: ${error.localizedMessage}")
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
                    }
                })
            }
        }
    }

    /**
     * Marks every stored goal as pending by its type, then clears the set of goals completed with
     * the uploader. With no stored goals, only that set is cleared.
     */
    private fun resetGoals(context: Context) {
        Toast.makeText(context, "Resetting goals", Toast.LENGTH_SHORT).show()
        DatabaseHelper.getHelper(context)
            .goalDao
            .queryForAll()
            .forEach { GoalsUtil.markGoalAsPending(context, it.type) }
        AppPreferences.setGoalsCompletedWithUploader(context, emptySet())
    }

    /**
     * Lets the user turn feature flags on and off. It starts from the stored config when the
     * ignore-backend flag is already set, and from AppConfig.defaultConfig otherwise. That means a
     * first edit replaces any config that came from the backend with the defaults plus the user's
     * changes.
     */
    private fun openMockAppConfigAvailableFeaturesDialog(context: Context) {
        val appConfig = if (AppPreferences.isIgnoreBackendCloudConfig(context)) {
            AppPreferences.getAppConfig(context)
        } else {
            AppConfig.defaultConfig
        }

        // The edits go into a copy, so nothing is stored until both OK steps are confirmed.
        val tempAvailableFeatures = appConfig.availableFeatures.toMutableMap()

        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.mock_app_config_available_features)

        val featureNames = arrayOfNulls<String>(tempAvailableFeatures.size)
        val checkedElements = BooleanArray(tempAvailableFeatures.size)
        // Names and checked states are filled in the map's own iteration order. Because the click
        // handler only changes the values of existing keys, index i keeps pointing at the same
        // feature.
        tempAvailableFeatures.entries.forEachIndexed { index, entry ->
            featureNames[index] = entry.key
            // Only ENABLED shows as checked. Unchecking any row stores DISABLED_FOR_STUDY, so a
            // flag that was in some other state comes back as DISABLED_FOR_STUDY if the user
            // checks it and then unchecks it.
            checkedElements[index] = entry.value == FeatureFlag.ENABLED
        }

        builder.setMultiChoiceItems(featureNames, checkedElements) { _, i, isEnabled ->
            tempAvailableFeatures[featureNames[i]!!] = if (isEnabled) {
                FeatureFlag.ENABLED
            } else {
                FeatureFlag.DISABLED_FOR_STUDY
            }
        }

        builder.setPositiveButton(R.string.ok) { _, _ ->
            AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.mock_app_config_warning)
                .setPositiveButton(R.string.ok) { _, _ ->
                    AppPreferences.setIgnoreBackendCloudConfig(context, true)
                    // The ignore flag is set before saving. This makes the next open of either
                    // dialog start from this stored config instead of the defaults.
                    AppPreferences.setAppConfig(
                        context,
                        AppConfig(tempAvailableFeatures, appConfig.deviceFeatures)
                    )
                    // Publishes the config read back from preferences to appConfigSubject if that
                    // subject exists. When it is null, the new config is only stored.
                    MainActivity.appConfigSubject?.onNext(AppPreferences.getAppConfig(context))
                }
                .setNegativeButton(R.string.cancel) { d, _ -> d.cancel() }
                .show()
        }

        val dialog: Dialog = builder.create()
        dialog.show()
    }

    /**
     * Lets the user pick which devices are offered, from a fixed set of six types. It reads the
     * base config the same way as the features dialog. After confirmation it stores only the
     * device part and keeps availableFeatures unchanged.
     */
    private fun openMockAppConfigDeviceFeaturesDialog(context: Context) {
        val appConfig = if (AppPreferences.isIgnoreBackendCloudConfig(context)) {
            AppPreferences.getAppConfig(context)
        } else {
            AppConfig.defaultConfig
        }

        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.mock_app_config_device_features)

        // Each of the six types starts checked if the current config lists it. Listed types
        // outside these six are not shown and are not kept when saving. For example, a config that
        // lists DEXCOM_G6 and one other type saves only DEXCOM_G6 if the user just presses OK.
        val syncDeviceTypes = SyncDeviceType.fromListOfStrings(appConfig.deviceFeatures.availableDeviceIds)
        val availableDevices = mutableMapOf(
            SyncDeviceType.ACCU_CHEK_GUIDE to syncDeviceTypes.contains(SyncDeviceType.ACCU_CHEK_GUIDE),
            SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE to syncDeviceTypes.contains(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE),
            SyncDeviceType.DEXCOM_G6 to syncDeviceTypes.contains(SyncDeviceType.DEXCOM_G6),
            SyncDeviceType.DEXCOM_TRANSMITTER to syncDeviceTypes.contains(SyncDeviceType.DEXCOM_TRANSMITTER),
            SyncDeviceType.INSULET_DASH to syncDeviceTypes.contains(SyncDeviceType.INSULET_DASH),
            SyncDeviceType.INSULET_OMNIPOD to syncDeviceTypes.contains(SyncDeviceType.INSULET_OMNIPOD)
        )

        val deviceNames = arrayOfNulls<String>(availableDevices.size)
        val deviceStatus = BooleanArray(availableDevices.size)
        availableDevices.entries.forEachIndexed { index, entry ->
            deviceNames[index] = entry.key.name
            deviceStatus[index] = entry.value
        }

        // Maps the clicked row back to its key by enum name. This depends on fromString accepting
        // the value produced by name.
        builder.setMultiChoiceItems(deviceNames, deviceStatus) { _, i, isEnabled ->
            val deviceType = SyncDeviceType.fromString(deviceNames[i]!!)
            availableDevices[deviceType] = isEnabled
        }

        builder.setPositiveButton(R.string.ok) { _, _ ->
            AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.mock_app_config_warning)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val displayedDevices = availableDevices.filter {
                        it.value && it.key != SyncDeviceType.NO_METER
                    }

                    // When no box is checked, the list is empty and allDevicesAvailable becomes
                    // true. Checking at least one box limits the config to exactly those types.
                    val list = displayedDevices.map { it.key }
                    val newDeviceFeatures = AppConfig.DevicesFeatures(
                        availableDeviceIds = list.map { it.name },
                        allDevicesAvailable = list.isEmpty()
                    )

                    // Unlike the features dialog, this one only stores the new config and does not
                    // publish it to appConfigSubject.
                    AppPreferences.setIgnoreBackendCloudConfig(context, true)
                    AppPreferences.setAppConfig(
                        context,
                        AppConfig(appConfig.availableFeatures, newDeviceFeatures)
                    )
                }
                .setNegativeButton(R.string.cancel) { d, _ -> d.cancel() }
                .show()
        }

        val dialog: Dialog = builder.create()
        dialog.show()
    }
}
