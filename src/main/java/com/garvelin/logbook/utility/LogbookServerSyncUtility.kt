/*
 * Reacts to server sync progress and failures. A Listener passed to ServerSyncUtility.sync tracks
 * whether any data class was synced and relays start, completion and error events to the
 * registered callbacks. Errors go to handleServerSyncIssues on the main thread, which cancels the
 * last active session, schedules database repairs for rejected sync events, and shows a dialog or
 * posts a notification. Authorization failures drive five dialogs held in shared fields: a
 * session-expired prompt whose buttons start login or password reset, plus progress and result
 * dialogs that lead back to the prompt; buildDialogs must assign them before any is shown.
 */
package com.garvelin.logbook.utility

import android.app.Activity
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.Country
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.servertasks.user.GKLoginTask
import com.garvelin.library.servertasks.user.GKResetPasswordTask
import com.garvelin.library.utilities.AppStateUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.networking.ApiListener
import com.garvelin.networking.AuthorizationException
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.serversync.ValidationException
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.NotificationUtil
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.sql.SQLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object LogbookServerSyncUtility {
    /**
     * Compared by exact string match with the server's syncTimestamp error text; a match turns a
     * validation error into MARK_AS_UPLOADED instead of PURGE_SYNC.
     */
    private const val IS_ALREADY_TAKEN = "is already taken"

    private val logger = Logging.getLoggerForThisClass()

    /**
     * These five fields are shared by every caller and hold dialogs bound to whichever context was
     * last passed to buildDialogs; noDialogsShowing checks all of them so only one dialog in the
     * chain is visible at a time.
     */
    private var mSessionExpiredDialog: AlertDialog? = null
    internal var mLoginDialog: ProgressDialog? = null
    internal var mForgotPasswordDialog: ProgressDialog? = null
    internal var mForgotPasswordSentDialog: AlertDialog? = null
    internal var mForgotPasswordErrorDialog: AlertDialog? = null

    /**
     * Callbacks are notified in registration order; add does not check for duplicates, so a
     * callback registered twice is notified twice.
     */
    private val serverSyncCallbacks = mutableListOf<LogbookServerSyncCallback>()

    fun addServerSyncFinishedCallback(callback: LogbookServerSyncCallback) {
        serverSyncCallbacks.add(callback)
    }

    fun removeServerSyncFinishedCallback(callback: LogbookServerSyncCallback) {
        // Removes only the first matching entry, so a callback added twice must be removed twice.
        serverSyncCallbacks.remove(callback)
    }

    /**
     * Flags are per instance, so each sync run needs a fresh Listener, as the login success path
     * creates.
     */
    open class Listener(private val mContext: Context) : ServerSyncSession.ServerSyncProgressListener {
        /**
         * Becomes true once any class other than GKUser or GKSyncEvent starts syncing; only then
         * are the stats caches invalidated on completion.
         */
        private var mSyncedData = false
        /**
         * onStart is called once per synced class, so this flag limits onServerSyncStarted to one
         * call per Listener.
         */
        private var startTriggered = false

        override fun onComplete() {
            if (mSyncedData) {
                StatsDataSource.invalidateCaches()
            }

            val glucoseDataSource = AppPreferences.getGlucoseDataSource(mContext)
            // The data source preference is regulated after a sync only while it is unset or holds
            // the literal not_specified.
            if (glucoseDataSource == null || glucoseDataSource == "not_specified") {
                AppPreferences.regulateGlucoseDataSource(mContext)
            }

            // Skipped without error when either the shared config or its refresh callback is null.
            GarvelinAndroidConfig.sharedInstance()?.serverSyncFinishedRefreshCallback?.invoke()

            // Notify registered callbacks
            for (callback in serverSyncCallbacks) {
                callback.onServerSyncCompleted()
            }
        }

        /**
         * Example: onStart(GKUser) then onStart of another model class notifies callbacks once, on
         * the first call, and sets mSyncedData on the second.
         */
        override fun onStart(objectClass: Class<*>) {
            if (objectClass != GKUser::class.java && objectClass != GKSyncEvent::class.java) {
                mSyncedData = true
            }
            if (!startTriggered) {
                startTriggered = true
                for (callback in serverSyncCallbacks) {
                    callback.onServerSyncStarted()
                }
            }
        }

        override fun onUpdate(progress: Int, total: Int) {}

        /**
         * The dialog or notification work is launched on the main dispatcher and the loop below
         * does not wait for it, so callbacks can hear about the error before the user sees
         * anything.
         */
        override fun onError(error: Throwable) {
            logger.e(error.localizedMessage, error)

            // Handle the error on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                handleServerSyncIssues(mContext, error)
            }

            // Notify registered callbacks
            for (callback in serverSyncCallbacks) {
                callback.onServerSyncCompletedWithError()
            }
        }
    }

    /**
     * Null fields count as not showing, so this is true before the first buildDialogs call.
     */
    private fun noDialogsShowing(): Boolean {
        when {
            mSessionExpiredDialog?.isShowing == true -> return false
            mLoginDialog?.isShowing == true -> return false
            mForgotPasswordDialog?.isShowing == true -> return false
            mForgotPasswordSentDialog?.isShowing == true -> return false
            mForgotPasswordErrorDialog?.isShowing == true -> return false
        }
        return true
    }

    /**
     * Returns early for a finishing activity or while any dialog in the chain is showing, so
     * repeated authorization errors do not stack prompts.
     */
    fun displaySessionExpiredDialog(context: Context) {
        if (context is Activity && context.isFinishing) {
            return
        }
        // if no dialogs are currently showing
        if (!noDialogsShowing()) {
            return
        }
        // Recreates all five dialogs whenever none is showing, including after a failed login or
        // an OK on a reset result.
        buildDialogs(context)

        // Under tests the dialogs are still built but never shown.
        if (!MockUtil.isRunningTest()) {
            mSessionExpiredDialog!!.show()
        }
    }

    /**
     * Returns without touching any field when no GKUser is stored. The prompt is built first; the
     * other four only need to exist before a button is clicked, since the handlers read the fields
     * at click time.
     */
    private fun buildDialogs(context: Context) {
        val gkUser = AppPreferences.getGKUser(context)
        if (gkUser == null) {
            logger.e("GKUser was null when cookie expired, this state should never occur")
            return
        }

        run {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.sync_auth_error_title)
            builder.setCancelable(false)
            // trimIndent strips the common indentation and the blank first and last lines, leaving
            // the error text and the user's email on two lines.
            builder.setMessage(
                """
    ${context.getString(R.string.sync_auth_error_message)}
    ${gkUser.email}
    """.trimIndent()
            )
            val passwordEditText = EditText(context)
            // The password variation masks the typed characters.
            passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            builder.setView(passwordEditText)
            // Logs in with the stored email and the typed password. The progress dialog shows in
            // onPreExecute; on failure the prompt is rebuilt and shown again; on success a new
            // sync starts with a fresh Listener.
            builder.setPositiveButton(R.string.log_in) { _, _ ->
                val password = passwordEditText.text.toString()
                GKLoginTask(context, gkUser.email, password, object : ApiListener<String>() {
                    override fun onError(e: Throwable?) {
                        mLoginDialog!!.dismiss()
                        displaySessionExpiredDialog(context)
                    }

                    public override fun onPreExecute() {
                        mLoginDialog?.show()
                    }

                    public override fun onSuccess(result: String) {
                        mLoginDialog!!.dismiss()
                        ServerSyncUtility.sync(
                            context,
                            LogbookServerSyncUtility.Listener(context))
                    }
                }).execute()
            }
            // Sends a reset for the stored email; the progress dialog is replaced by the sent or
            // error dialog, and each of those leads back to the prompt through its OK button.
            builder.setNegativeButton(R.string.forgot_password) { _, _ ->
                GKResetPasswordTask(context, gkUser.email, object : ApiListener<String>() {
                    override fun onError(e: Throwable?) {
                        mForgotPasswordDialog?.dismiss()
                        mForgotPasswordErrorDialog?.show()
                    }

                    public override fun onPreExecute() {
                        mForgotPasswordDialog?.show()
                    }

                    public override fun onSuccess(result: String) {
                        mForgotPasswordDialog!!.dismiss()
                        mForgotPasswordSentDialog?.show()
                    }
                }).execute()
            }
            mSessionExpiredDialog = builder.create()
        }

        buildForgotPasswordSentDialog(context)
        buildForgotPasswordDialog(context)
        buildForgotPasswordErrorDialog(context)
        buildLoginDialog(context)
    }

    /**
     * Not cancellable by back press or outside touch, so only the task callbacks dismiss it.
     */
    private fun buildForgotPasswordDialog(context: Context) {
        mForgotPasswordDialog = ProgressDialog(
            context,
            R.style.AppCompatAlertDialogStyle).also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.setMessage(context.getString(R.string.processing_request))
        }
    }

    private fun buildForgotPasswordErrorDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.error)
        builder.setCancelable(false)
        builder.setMessage(R.string.please_try_again_later)
        // Dismissing first makes noDialogsShowing true, otherwise displaySessionExpiredDialog
        // would return without showing the prompt.
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            displaySessionExpiredDialog(context)
        }
        mForgotPasswordErrorDialog = builder.create()
    }

    private fun buildForgotPasswordSentDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.sent_email)
        builder.setCancelable(false)
        builder.setMessage(R.string.sent_email_body)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            displaySessionExpiredDialog(context)
        }
        mForgotPasswordSentDialog = builder.create()
    }

    private fun buildLoginDialog(context: Context) {
        mLoginDialog = ProgressDialog(
            context,
            R.style.AppCompatAlertDialogStyle).also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.setMessage(context.getString(R.string.authenticating))
        }
    }

    /**
     * MARK_AS_UPLOADED is chosen when the server reports the sync timestamp as already taken,
     * PURGE_SYNC for any other syncTimestamp error.
     */
    private enum class ValidationErrorResolution {
        MARK_AS_UPLOADED,
        PURGE_SYNC
    }

    /**
     * Only GKSyncEvent errors are acted on, and only when additionalData holds a string
     * syncTimestamp and an errors object with a syncTimestamp key; every other error is skipped.
     */
    private fun handleValidationErrors(context: Context, vararg errors: ValidationException.ValidationError) {
        for (error in errors) {
            // only sync event errors are resolved here
            if (error.targetClass == GKSyncEvent::class.java) {
                val gkSyncEventUploadTimestamp = error.additionalData?.get("syncTimestamp")
                val gkSyncEventServerTimestamp = error.additionalData?.get("errors")

                if (gkSyncEventUploadTimestamp !is JsonPrimitive || !gkSyncEventUploadTimestamp.isString || gkSyncEventServerTimestamp !is JsonObject) {
                    continue
                }

                if (gkSyncEventServerTimestamp.has("syncTimestamp")) {
                    val syncTimestampErrors = gkSyncEventServerTimestamp["syncTimestamp"]
                    // A primitive that does not match yields false rather than null, so the array
                    // branch runs only for non-primitive values. Example: "is already taken" or
                    // ["x","is already taken"] gives true; ["is invalid"] gives false and
                    // PURGE_SYNC.
                    val errorAlreadyTaken = (syncTimestampErrors as? JsonPrimitive)?.let {
                        it.isString && it.asString == IS_ALREADY_TAKEN
                    } ?: run {
                        syncTimestampErrors.isJsonArray && syncTimestampErrors.asJsonArray.any { element ->
                            element is JsonPrimitive && element.isString && element.asString == IS_ALREADY_TAKEN
                        }
                    }

                    val resolution = if (errorAlreadyTaken) {
                        ValidationErrorResolution.MARK_AS_UPLOADED
                    } else {
                        ValidationErrorResolution.PURGE_SYNC
                    }

                    // Resolve the error after a delay
                    Handler().postDelayed({
                        // Runs 3000 ms later on the looper of the calling thread; an SQLException
                        // from the database work is only printed.
                        try {
                            val databaseHelper = DatabaseHelper.getHelper(context)

                            when (resolution) {
                                // Marks records whose syncTimestamp column equals the uploaded
                                // timestamp string.
                                ValidationErrorResolution.MARK_AS_UPLOADED -> databaseHelper.markAsUpdatedByClient(
                                    error.targetClass,
                                    "syncTimestamp",
                                    gkSyncEventUploadTimestamp.asString,
                                    false
                                )
                                // Purges by the uploaded timestamp; the lambda passed here calls
                                // uploadMeters with a null listener.
                                ValidationErrorResolution.PURGE_SYNC -> databaseHelper.purgeDeviceSync(
                                    gkSyncEventUploadTimestamp.asString) {
                                        ServerSyncUtility.uploadMeters(context, null)
                                    }
                            }
                        } catch (e: SQLException) {
                            e.printStackTrace()
                        }
                    }, 3000)
                }
            }
        }
    }

    /**
     * The text depends on the exception type; any other type gives null text, so the notification
     * shows only the title. The exception is stored in preferences before posting.
     */
    private fun postNotification(context: Context, e: Exception) {
        val errorMessage = if (e is ValidationException) {
            val gkUser = AppPreferences.getGKUser(context)
            val supportEmail = Country.getSupportEmail(gkUser!!.countryOfResidence)
            context.getString(R.string.your_data_could_not_be_synced, supportEmail)
        } else if (e is AuthorizationException) {
            context.getString(R.string.sync_auth_error_message)
        } else {
            null
        }
        AppPreferences.setSyncException(context, e)

        val intent = Intent(context, FtueActivity::class.java).apply {
            this.action = "garvelin_action_sync_error"
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_CANCEL_CURRENT makes each new notification replace the pending
        // intent of an earlier one.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(
            context,
            "garvelin_notif_channel")
            .setContentIntent(fullScreenPendingIntent)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(context.getString(R.string.error))
            .setContentText(errorMessage)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .build()

        NotificationUtil.post(context, notification)
    }

    /**
     * Nothing is shown for a non-Activity context or a finishing activity; the OK button has no
     * listener and just dismisses.
     */
    fun displayValidationExceptionDialog(context: Context) {
        if (context is Activity && !context.isFinishing) {
            val gkUser = AppPreferences.getGKUser(context)
            val supportEmail = Country.getSupportEmail(gkUser!!.countryOfResidence)
            AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(context.getString(R.string.your_data_could_not_be_synced, supportEmail))
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    /**
     * A SyncActivity context is swapped for MainActivity.instance so dialogs and repairs use the
     * main activity.
     */
    fun handleServerSyncIssues(context: Context, error: Throwable) {
        // Use the main activity in place of the sync screen
        val activeSyncContext = if (context as? SyncActivity != null) {
            MainActivity.instance
        } else {
            context
        }

        // Errors of any other type skip everything below, so they are only logged by the Listener.
        if (error is ValidationException || error is AuthorizationException) {
            ServerSyncSession.cancelLastActiveSession()

            if (error is ValidationException) {
                handleValidationErrors(activeSyncContext, *error.errors)
                // A dialog is shown only when the app is in the foreground and the context is an
                // Activity; otherwise a notification is posted.
                if (AppStateUtil.sharedInstance().isAppInForeground && activeSyncContext is Activity) {
                    displayValidationExceptionDialog(activeSyncContext)
                } else {
                    postNotification(activeSyncContext, error)
                }
            } else if (error is AuthorizationException) {
                if (AppStateUtil.sharedInstance().isAppInForeground && activeSyncContext is Activity) {
                    displaySessionExpiredDialog(activeSyncContext)
                } else {
                    // A new AuthorizationException is passed, so the stored sync exception is that
                    // new instance rather than the received error.
                    postNotification(activeSyncContext, AuthorizationException())
                }
            }
        }
    }
}
