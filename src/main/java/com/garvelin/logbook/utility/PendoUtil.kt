/*
 * Builds the Pendo SDK's session parameters from the stored user, their provider group sites and
 * the locally stored devices, and hands them to the SDK. initAnonymous sets up the SDK without
 * starting a visitor session, and switchUser then builds the parameters through getPendoData and
 * starts one. Both public calls do nothing while MockUtil reports a test run. getPendoData returns
 * null when no user is stored, and switchUser then sends nothing.
 */
package com.garvelin.logbook.utility

import android.app.Application

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.DeviceInformation
import com.garvelin.i18n.LocaleUtility
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.StringUtility

import app.preferences.AppPreferences

import sdk.pendo.io.Pendo
import sdk.pendo.io.PendoPhasesCallbackInterface

object PendoUtil {
    private val logger = Logging.getLoggerForThisClass()

    private const val pendoAppKey = "YOUR_PENDO_APP_KEY"

    /**
     * Returns null when no user is stored. Otherwise it gathers auth codes and subscription
     * features from every provider group site, device identifiers from the meter, pump and CGM
     * tables, and user attributes into visitorData.
     */
    private fun getPendoData(application: Application): Pendo.PendoInitParams? {
        return AppPreferences.getGKUser(application)?.let { user ->
            val providerGroupSites = AppPreferences.getProviderGroupSites(application)
            val pendoInitParams = Pendo.PendoInitParams()

            val authCodes = mutableListOf<String>()
            val features = mutableListOf<String>()
            providerGroupSites.forEach {
                authCodes.add(it.authCode)
                // A site without a subscription model or feature list adds no features. Features
                // shared by several sites are added once per site, so duplicates stay in the list.
                it.subscriptionModel?.features?.let { features.addAll(it) }
            }

            // Send devices that are not scheduled to be deleted.
            val inactiveGuids = AppPreferences
                    .getAllInactiveDevices(application)
                    .map { it.guid}
            // Only the meter query excludes these model values. Pumps and CGMs are not filtered by
            // model.
            val models: MutableList<String> =
                    mutableListOf("SimuTron6000", "N", "N POP", "Dummy device")

            val deviceIDs = mutableListOf<String>()
            // Each meter that is not inactive, not of an excluded model and actively uploaded adds
            // the string form of DeviceListManager.getByName. Meters are looked up by their name,
            // while pumps and CGMs below are looked up by their model.
            DatabaseHelper.getHelper(application).meterDao.queryBuilder().where()
                    .notIn("_id", inactiveGuids)
                    .and()
                    .notIn("model", models)
                    .and()
                    .eq("activelyUploaded", true)
                    .query()
                    .forEach { deviceIDs.add(DeviceListManager.getByName(application, it.name).toString()) }

            DatabaseHelper.getHelper(application).pumpDao.queryBuilder().where()
                    .notIn("_id", inactiveGuids)
                    .and()
                    .eq("activelyUploaded", true)
                    .query()
                    .forEach { deviceIDs.add(DeviceListManager.getByName(application, it.model).toString()) }

            // CGMs are filtered on softDeleted in the query and on isActivelyUploaded in memory.
            // Because only a true value passes, a null isActivelyUploaded drops the entry.
            DatabaseHelper.getHelper(application).cgmDao.queryBuilder().where()
                    .notIn("_id", inactiveGuids)
                    .and()
                    .eq("softDeleted", false)
                    .query()
                    .filter { it.isActivelyUploaded == true }
                    .forEach { deviceIDs.add(DeviceListManager.getByName(application, it.model).toString()) }

            val garvelinCode = user.garvelinCode
            val guid = user.guid
            // Each name is lowercased first, so every character after the first ends up lower case
            // before StringUtility.toUpperCaseFirstChar is applied.
            val applicationName = StringUtility.toUpperCaseFirstChar(GKConfig.getApp(application).name.lowercase())
            val applicationVersion = DeviceInformation.collect(application).applicationVersion
            val diabetesType = StringUtility.toUpperCaseFirstChar(user.diabetesType.name.lowercase())
            val userType = "Patient"

            // ID and garvelinCode are always present. authCodes, deviceIDs and features are put
            // only when non-empty, so an empty list never appears as a key.
            pendoInitParams.visitorData = hashMapOf<String, Any>(
                    Pair("ID", guid),
                    Pair("garvelinCode", garvelinCode)
            ).apply {
                if (authCodes.isNotEmpty()) this["authCodes"] = authCodes
                if (deviceIDs.isNotEmpty()) this["deviceIDs"] = deviceIDs
                this["applicationName"] = applicationName
                this["applicationVersion"] = applicationVersion
                this["garvelinLanguage"] = LocaleUtility.localeString
                this["userType"] = userType
                this["diabetesType"] = diabetesType
                if (features.isNotEmpty()) this["features"] = features
            }

            // The visitor id is the user's garvelin code and the account id is the user's guid,
            // while the visitor data "ID" carries the guid.
            pendoInitParams.accountData = hashMapOf()
            pendoInitParams.visitorId = garvelinCode
            pendoInitParams.accountId = guid
            return@let pendoInitParams
        }
    }

    /**
     * The callbacks only log each init phase. No visitor is attached here, so visitor data reaches
     * the SDK only through switchUser.
     */
    fun initAnonymous(application: Application) {
        if (!MockUtil.isRunningTest()) {
            Pendo.setup(application, pendoAppKey, null, object : PendoPhasesCallbackInterface {
                override fun onInitComplete() {
                    logger.d("Pendo init complete")
                }

                override fun onInitFailed() {
                    logger.d("Pendo init failed")
                }

                override fun onInitStarted() {
                    logger.d("Pendo init started")
                }

            })
        }
    }

    /**
     * The parameters are rebuilt on every call, so the session reflects the user and devices
     * stored at that moment.
     */
    fun switchUser(application: Application) {
        if (!MockUtil.isRunningTest()) {
            // run makes the built params the receiver, so visitorId, accountId, visitorData and
            // accountData are read from that object.
            getPendoData(application)?.run {
                Pendo.startSession(visitorId, accountId, visitorData, accountData)
            }
        }
    }
}
