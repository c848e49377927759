/*
 * Checks Android runtime permissions and, when some are missing, picks one of three paths: a
 * one-time background-location disclosure dialog, a rationale snackbar, or a direct permission
 * request. It also sends the user to system settings screens. The main entry is the callback-based
 * checkPermissions, which calls hasPermissions and then one of those three paths; the Activity
 * overload supplies default callbacks for it. Requests use code 36, and onRequestPermissionsResult
 * only reacts when the host activity forwards that same code. The check, result and snackbar paths
 * all write the shared mNeedPermissions flag, which needPermissions reports, and disclosureDialog
 * keeps at most one disclosure on screen.
 */
package com.garvelin.library.utilities

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.Builder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.preferences.AppPreferences
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.strings.R
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.google.android.material.snackbar.Snackbar

object PermissionsUtil {
    private val logger = Logging.getLoggerForThisClass()
    private const val TAG = "PermissionsUtil"

    private const val APP_PACKAGE = "app_package"
    private const val APP_UID = "app_uid"
    /**
     * One flag shared by every caller, overwritten by whichever check, result or snackbar path ran
     * last, so it reflects only the most recent call. It starts true, so needPermissions reports
     * true before any check has run.
     */
    private var mNeedPermissions = true
    private const val ACTION_NOTIFICATION_SETTINGS = "android.settings.APP_NOTIFICATION_SETTINGS"
    private const val PACKAGE = "package"
    /**
     * Holds the disclosure currently on screen so that a new one can dismiss it first; the close
     * button sets it back to null.
     */
    private var disclosureDialog: AlertDialog? = null

    data class SettingsDialogData(val title: String, val message: String)

    /**
     * The message and label are resource wrappers resolved against the view's context only when
     * the snackbar is built; the action defaults to doing nothing.
     */
    data class PermissionSnackbarData(
            val message: GarvelinTextResource,
            val actionLabel: GarvelinTextResource,
            val action: () -> Unit = {}
    )

    fun needPermissions(): Boolean {
        return mNeedPermissions
    }

    /**
     * The package: URI carrying this app's package name makes the system open this app's own
     * details page rather than a list of apps.
     */
    fun getAppDetailsSettingsIntent(host: Context): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.setData(Uri.fromParts(PACKAGE, host.packageName, null))
        return intent
    }

    /**
     * resolveActivity returns null when no activity handles battery-optimization settings, and
     * starting that intent would then throw ActivityNotFoundException, so the app details page is
     * used instead.
     */
    private fun getBatteryOrAppDetailsSettingsIntent(host: Context): Intent {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        if (host.packageManager.resolveActivity(intent, 0) == null) {
            return getAppDetailsSettingsIntent(host)
        }
        return intent
    }

    /**
     * A null context throws instead of returning false. An empty array returns true because the
     * loop never runs, and the loop stops at the first permission not granted.
     */
    fun hasPermissions(host: Context?, perms: Array<out String>): Boolean {
        if (host == null) {
            throw IllegalArgumentException("Can't check permissions for null context")
        }
        for (perm in perms) {
            if (ContextCompat.checkSelfPermission(host, perm) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Returns all three location permissions whatever the SDK level. Callers use the list as a
     * membership test to pick location rationale text and settings routing.
     */
    fun getLocationPermissions(): List<String> {
        val permissions = mutableListOf<String>()
        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        return permissions
    }

    /**
     * Worked example: API 31 and up gives scan, connect, fine and background (four entries); API
     * 29–30 gives fine and background; below 29 gives only fine location.
     */
    fun getBluetoothSyncPermissions(): List<String> {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        return permissions
    }

    /**
     * Returns true whenever any permission is missing, even though the request it starts has not
     * finished yet. For example, CAMERA missing and no rationale calls onRequestPermissions and
     * returns true; CAMERA already granted returns false with no prompt.
     */
    fun checkPermissions(
            host: Context,
            onRequestPermissions: () -> Unit,
            onShowSnackbar: (permissionData: PermissionSnackbarData) -> Unit,
            onNotificationSettings: () -> Unit,
            onAppSettings: () -> Unit,
            vararg permissions: String
    ): Boolean {
        // Under MockUtil.isRunningTest, or with no permissions given, nothing is prompted and
        // false is returned.
        if (MockUtil.isRunningTest() || permissions.isEmpty()) {
            mNeedPermissions = false
        } else if (!hasPermissions(host, permissions)) {
            mNeedPermissions = true
            // Only an Activity host can report a rationale, so with any other Context this stays
            // false and the code falls through to a direct request unless the disclosure applies.
            val shouldShowRationale = permissions.any {
                host is Activity && ActivityCompat.shouldShowRequestPermissionRationale(host, it)
            }
            // The disclosure takes precedence over the rationale snackbar, and
            // onRequestPermissions is deferred until the user closes the dialog.
            if (shouldShowLocationDisclosure(host, *permissions)) {
                showLocationDisclosure(host, onRequestPermissions)
            } else if (shouldShowRationale) {
                mNeedPermissions = true
                onShowSnackbar(
                    createSnackbarPermissionData(
                        host, permissions,
                        onNotificationSettings,
                        onAppSettings,
                        onRequestPermissions))
            } else {
                onRequestPermissions()
            }
        } else {
            mNeedPermissions = false
        }
        return mNeedPermissions
    }

    /**
     * Android O and later use the platform action with the package extra. Older versions get a
     * literal action string plus app_package and app_uid extras.
     */
    fun notificationSettingsIntent(context: Context): Intent = Intent().apply {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }

            else -> {
                action = ACTION_NOTIFICATION_SETTINGS
                putExtra(APP_PACKAGE, context.packageName)
                putExtra(APP_UID, context.applicationInfo.uid)
            }
        }
    }
    /**
     * The two flags are computed once, when the data is built. Example: [POST_NOTIFICATIONS] makes
     * the action open a settings dialog whose OK calls onNotificationSettings;
     * [ACCESS_FINE_LOCATION] leads to onAppSettings; [CAMERA] makes the action call
     * onRequestPermissions again.
     */
    fun createSnackbarPermissionData(
        context: Context,
        permissions: Array<out String?>,
        onNotificationSettings: () -> Unit,
        onAppSettings: () -> Unit,
        onRequestPermissions: () -> Unit
    ): PermissionSnackbarData {
        val showGoToBluetoothSettings = permissions.any { getLocationPermissions().contains(it) }
        val showGoToNotificationSettings = permissions.contains(Manifest.permission.POST_NOTIFICATIONS)
        mNeedPermissions = true
        return createSnackbarData(context, {
            if (showGoToBluetoothSettings || showGoToNotificationSettings) {
                showAppSettings(context,
                    showGoToBluetoothSettings,
                    showGoToNotificationSettings, onNotificationSettings, onAppSettings)
            } else {
                onRequestPermissions()
            }
        }, permissions)
    }

    /**
     * Supplies default callbacks: a request with code 36, a snackbar on the android.R.id.content
     * root, and settings screens started for a result. The Boolean result of the core check is
     * discarded.
     */
    fun checkPermissions(host: Activity, vararg perms: String) {
        checkPermissions(
                host,
                { host.requestPermissions(perms, 36) },
                {
                    // Shows the ready-made rationale data; the flag is set true again inside
                    // showSnackBar.
                    showSnackBar(host.findViewById(android.R.id.content), it)

                }, { openNotificationSettings(host) }, { goToAppSettings(host) },
                *perms
        )
    }

    /**
     * Opens the list of all installed apps rather than this app's page; only the mic and speech
     * dialog below uses it.
     */
    private fun goToAllAppSettings(activity: Activity) {
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS
        activity.startActivity(intent)
    }

    fun goToAppSettings(host: Activity) {
        // The outcome comes back through onActivityResult with code 36, not through
        // onRequestPermissionsResult.
        host.startActivityForResult(getAppDetailsSettingsIntent(host), 36)
    }

    fun openNotificationSettings(host: Activity) {
        host.startActivityForResult(notificationSettingsIntent(host), 36)
    }

    /**
     * Started without a result code, so the caller is not told when the user returns.
     */
    fun goToBatteryOrAppSettings(host: Activity) {
        host.startActivity(getBatteryOrAppDetailsSettingsIntent(host))
    }

    /**
     * Both private helpers use code 36, which onRequestPermissionsResult filters on.
     */
    private fun requestPermissions(host: Activity, perms: Array<out String>) =
        host.requestPermissions(perms, 36)

    private fun requestPermissions(host: Fragment, perms: Array<out String>) =
        host.requestPermissions(perms, 36)

    /**
     * When everything is already granted, opens the app details page; otherwise runs the Activity
     * check. Sorting does not change the outcome, because hasPermissions needs every entry
     * granted.
     */
    fun goToSettingsOrCheckPermissions(host: Activity, vararg perms: String) {
        if (hasPermissions(host, perms.sorted().toTypedArray())) {
            goToAppSettings(host)
        } else {
            checkPermissions(host, *perms)
        }
    }

    /**
     * Used as a format argument in the rationale, disclosure and settings texts.
     */
    fun getAppName (context: Context) = context.getString(R.string.garvelin)

    /**
     * Requests only when missing and shows no rationale; mNeedPermissions is left untouched.
     */
    fun checkMicrophonePermission(host: Activity) {
        val requiredPermission = Manifest.permission.RECORD_AUDIO
        val permissions = arrayOf(requiredPermission)
        if (!hasPermissions(host, permissions)) {
            host.requestPermissions(permissions, 36)
        }
    }

    /**
     * Same pattern as the microphone check: no rationale and no change to the shared flag.
     */
    fun checkCameraPermission(host: Activity) {
        val requiredPermission = Manifest.permission.CAMERA
        val permissions = arrayOf(requiredPermission)
        if (!hasPermissions(host, permissions)) {
            host.requestPermissions(permissions, 36)
        }
    }

    /**
     * host.context is null when the fragment is not attached, so hasPermissions then throws. The
     * first permission needing a rationale shows a snackbar and returns without requesting
     * anything; this path never shows the location disclosure.
     */
    fun checkPermissions(host: Fragment, vararg perms: String) {
        val permGranted = hasPermissions(host.context, perms)

        if (!permGranted) {
            mNeedPermissions = true
            perms.forEach {
                if (host.shouldShowRequestPermissionRationale(it)) {
                    showSnackBar(host.requireView(), host, perms)
                    return
                }
            }
            requestPermissions(host, perms)
        } else {
            mNeedPermissions = false
        }
    }

    /**
     * Each denied entry is split on the rationale flag: no rationale after a denial means the
     * system will not prompt again, so the settings dialog is used. Any granted entry clears
     * mNeedPermissions even when others were denied. Empty arrays, as after a cancelled request,
     * change nothing.
     */
    fun onRequestPermissionsResult(
            host: Activity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        if (requestCode != 36) {
            return
        }
        var showDialog = false
        var showSnackBar = false

        for (i in permissions.indices) {
            val grantResult = grantResults[i]

            if (grantResult == PackageManager.PERMISSION_DENIED) {
                if (!host.shouldShowRequestPermissionRationale(permissions[i])) {
                    showDialog = true
                } else {
                    showSnackBar = true
                }
            } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
                mNeedPermissions = false
            }
        }

        // The dialog wins over the snackbar. Example: FINE granted and BACKGROUND denied without
        // rationale leaves the flag false and shows the location settings dialog.
        if (showDialog) {
            val showGoToBluetoothSettings = permissions.any { getLocationPermissions().contains(it) }
            showAppSettings(host, isLocationPermission = showGoToBluetoothSettings)
        } else if (showSnackBar) {
            showSnackBar(host.findViewById(android.R.id.content), host, permissions)
        }
    }

    /**
     * Only background location triggers the disclosure; fine or coarse alone never do. Once the
     * preference records it as shown, it is skipped for good.
     */
    private fun shouldShowLocationDisclosure(context: Context, vararg perms: String): Boolean {
        val containsLocationPermission =
                perms.any { it == Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        return !AppPreferences.isLocationDisclosureShown(context) && containsLocationPermission
    }

    private fun showLocationDisclosure(
        context: Context,
        onRequestPermissions: () -> Unit
    ) {
        // Dismisses an earlier disclosure so that two never stack.
        try {
            if (disclosureDialog?.isShowing == true) {
                disclosureDialog?.dismiss()
            }
        } catch (e: Exception) {
            // A failed dismiss does not stop the new disclosure from being shown
        }

        disclosureDialog =
                Builder(context)
                        .setMessage(
                                context.getString(
                                        R.string.app_location_disclosure,
                                        getAppName(context)
                                )
                        )
                        .setPositiveButton(R.string.close) { dialog, which ->
                            disclosureDialog = null
                            // Recorded before requesting, so the next check goes straight to the
                            // request or rationale path.
                            AppPreferences.setLocationDisclosureShown(context, true)
                            onRequestPermissions()
                        }
                        .setCancelable(false)
                        .show()
    }

    /**
     * Same flow as the callback overload, but closing the dialog requests perms from the activity
     * directly under code 36.
     */
    private fun showLocationDisclosure(host: Activity, vararg perms: String) {
        try {
            if (disclosureDialog?.isShowing == true) {
                disclosureDialog?.dismiss()
            }
        } catch (e: Exception) {
            // A failed dismiss does not stop the new disclosure from being shown
        }

        disclosureDialog =
                Builder(host)
                        .setMessage(
                                host.getString(
                                        R.string.app_location_disclosure,
                                        getAppName(host)
                                )
                        )
                        .setPositiveButton(R.string.close) { dialog, which ->
                            disclosureDialog = null
                            AppPreferences.setLocationDisclosureShown(host, true)
                            host.requestPermissions(perms, 36)
                        }
                        .setCancelable(false)
                        .show()
    }

    /**
     * Routing for the OK button: location wins; notification-only opens notification settings;
     * neither opens app settings. Example: location false and notification true calls
     * onNotificationSettings.
     */
    internal fun showAppSettings(
        host: Context,
        isLocationPermission: Boolean = false,
        isNotificationPermission: Boolean = false,
        onNotificationSettings: () -> Unit,
        onAppSettings: () -> Unit,
    ) {
        // The notification flag does not affect the text; only the location flag picks between the
        // two text sets.
        val data = getSettingsDialogData(host, isLocationPermission)
        Builder(host)
                .setTitle(data.title)
                .setMessage(data.message)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    when {
                        isLocationPermission || !isNotificationPermission ->
                            onAppSettings()
                        else ->
                            onNotificationSettings()
                    }
                }.setCancelable(false).show()
    }

    /**
     * Same routing as the callback variant, but it starts the settings intents itself with code
     * 36.
     */
    fun showAppSettings(
        host: Activity,
        isLocationPermission: Boolean = false,
        isNotificationPermission: Boolean = false,
    ) {
        val data = getSettingsDialogData(host, isLocationPermission)
        Builder(host)
                .setTitle(data.title)
                .setMessage(data.message)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    when {
                        isLocationPermission || !isNotificationPermission ->
                            goToAppSettings(host)
                        else ->
                            openNotificationSettings(host)
                    }

                }.setCancelable(false).show()
    }

    /**
     * On API 31 and up without BLUETOOTH_CONNECT, the permission check runs instead of the enable
     * prompt. Below 31 the enable prompt always goes out.
     */
    fun requestEnableBluetooth(activity: Activity) {
        if (canAskForBluetoothEnable(activity)) {
            activity.startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    11
            )
        } else {
            checkPermissions(activity, Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    /**
     * Below API 31 this returns true without looking at host; from 31 on, a null host throws
     * inside hasPermissions.
     */
    fun canAskForBluetoothEnable(host: Context?): Boolean = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> hasPermissions(host, listOf(Manifest.permission.BLUETOOTH_CONNECT).toTypedArray())
        else -> true
    }

    /**
     * The location texts are parsed as HTML and then turned into plain strings by toString, so any
     * markup styling is dropped. The generic message gets the app name for both format arguments.
     */
    fun getSettingsDialogData(host: Context, isLocationPermission: Boolean = false): SettingsDialogData {
        val appName = getAppName(host)
        return SettingsDialogData(
                if (isLocationPermission) {
                    HtmlCompat.fromHtml(host.getString(R.string.enable_location), HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    host.getString(R.string.permissions_required)
                }.toString(),
                if (isLocationPermission) {
                    HtmlCompat.fromHtml(
                        host.getString(R.string.location_permission_rationale),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                } else {
                    host.getString(R.string.permissions_go_to_settings, appName, appName)
                }.toString()
        )
    }

    /**
     * Only the message is set here; callers attach the action.
     */
    private fun createSnackbar(view: View, snackbarData: PermissionSnackbarData): Snackbar {
        val context = view.context
        return Snackbar.make(view, snackbarData.message.asString(context), Snackbar.LENGTH_LONG)
    }

    /**
     * The last matching permission decides the text. [CAMERA, ACCESS_FINE_LOCATION] gives the
     * location rationale; [ACCESS_FINE_LOCATION, CAMERA] gives the camera rationale; with neither,
     * the generic message stays.
     */
    private fun createSnackbar(view: View, perms: Array<out String?>): Snackbar {
        val host = view.context
        val appName = getAppName(host)
        var rationale = host.getString(R.string.rationale_dialog_message, appName)
        for (perm in perms) {
            when {
                getLocationPermissions().contains(perm) -> {
                    rationale = host.getString(R.string.bluetooth_location_rationale)
                }

                perm == Manifest.permission.CAMERA ->
                    rationale = host.getString(R.string.camera_rationale, appName)
            }
        }
        return Snackbar.make(view, rationale, Snackbar.LENGTH_LONG)
    }
    /**
     * Uses the same last-match rule as createSnackbar, but builds text resources; the action label
     * is always the settings string.
     */
    private fun createSnackbarData(
        context: Context,
        onAction: () -> Unit,
        permissions: Array<out String?>
    ): PermissionSnackbarData {
        val appName = getAppName(context)
        var rationale = gkTextOf(R.string.rationale_dialog_message, appName)
        permissions.forEach { perm ->
            when {
                PermissionsUtil.getLocationPermissions().contains(perm) ->
                    rationale = gkTextOf(R.string.bluetooth_location_rationale)
                perm == Manifest.permission.CAMERA ->
                    rationale = gkTextOf(R.string.camera_rationale, appName)
            }
        }
        return PermissionSnackbarData(rationale, gkTextOf(R.string.settings), onAction)
    }

    /**
     * The flag is set after show returns, not when the user taps the action.
     */
    internal fun showSnackBar(view: View, data: PermissionSnackbarData) {
        createSnackbar(view, data).apply {
            setAction(data.actionLabel.asString(view.context)) {
                data.action()
            }
        }.show()
        mNeedPermissions = true
    }

    /**
     * Routes like createSnackbarPermissionData: location or notification permissions lead to the
     * settings dialog, anything else to a new request.
     */
    private fun showSnackBar(view: View, host: Activity, perms: Array<out String>) {
        val showGoToBluetoothSettings = perms.any { getLocationPermissions().contains(it) }
        val showGoToNotificationSettings = perms.contains(Manifest.permission.POST_NOTIFICATIONS)
        createSnackbar(view, perms).apply {
            setAction(R.string.settings) {
                when {
                    showGoToBluetoothSettings || showGoToNotificationSettings ->
                        showAppSettings(host, showGoToBluetoothSettings, showGoToNotificationSettings)
                    else ->
                        requestPermissions(host, perms)
                }

            }
        }.show()
        mNeedPermissions = true
    }

    /**
     * The action always requests again; no settings dialog is offered for fragments.
     */
    private fun showSnackBar(view: View, host: Fragment, perms: Array<out String>) {
        createSnackbar(view, perms).apply {
            setAction(R.string.settings) {
                requestPermissions(host, perms)
            }
        }.show()
        mNeedPermissions = true
    }

    fun hasBackgroundLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Keeps the input order of the missing permissions. An empty list gives an empty array, and a
     * null host throws on the first entry.
     */
    fun getNotGrantedPermissions(host: Context?, perms: List<String>): Array<String> {
        val requiredPermissions = mutableListOf<String>()
        for (perm in perms) {
            if (!hasPermissions(host, listOf(perm).toTypedArray())) {
                requiredPermissions += perm
            }
        }

        return requiredPermissions.toTypedArray()
    }

    /**
     * Returns the builder without showing it, so the caller must call show. The negative button
     * only dismisses.
     */
    fun getMicAndSpeechRecognitionDialog(host: Activity): Builder =
            Builder(host)
                    .setTitle(host.getString(R.string.app_needs_permission, getAppName(host)))
                    .setMessage(host.getString(R.string.please_turn_microphone_and_speech_recognition))
                    .setPositiveButton(R.string.settings) { dialog, which ->
                        goToAllAppSettings(host)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)

    /**
     * Each null argument falls back to its default resource. The title is always formatted with
     * the app name, and the positive button opens the app details page under code 36.
     */
    fun showMicAppSettings(
            host: Activity,
            title: Int? = null,
            message: Int? = null,
            positiveButtonText: Int? = null,
            negativeButtonText: Int? = null,
            onNegativeButtonClick: (() -> Unit)? = null
    ) {
        Builder(host)
                .setTitle(
                        host.getString(title ?: R.string.app_needs_permission, getAppName(host))
                )
                .setMessage(
                        host.getString(message ?: R.string.please_turn_microphone_permission)
                )
                .setPositiveButton(positiveButtonText ?: R.string.settings) { dialog, which ->
                    goToAppSettings(host)
                }
                .setNegativeButton(
                        negativeButtonText ?: R.string.dont_allow
                ) { _, _ -> onNegativeButtonClick?.invoke() }
                .setCancelable(false).show()
    }
}
