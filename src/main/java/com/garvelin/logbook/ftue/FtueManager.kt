/*
 * Drives the login and signup flow that follows account entry: a login call, a
 * provider-group-sites fetch, a device fetch, then a full server sync, and finally post-login or
 * post-signup work. Each step starts the next only from its success callback, so any failure ends
 * the chain and reports through the caller's ApiListener. The flags callInProgress,
 * firstTimeSignup and activationFlow are shared across these async callbacks and pick which sync,
 * dialog and follow-up action run. Subclasses provide the actual signup request and may hook
 * article loading and post-login work.
 */
package com.garvelin.logbook.ftue

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.garvelin.data.gkmodels.GKAddress
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.ProviderGroupSite
import com.garvelin.data.models.device.DeviceList
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.servertasks.proconnect.GKGetProviderGroupSitesTask
import com.garvelin.library.servertasks.proconnect.GKProConnectTask
import com.garvelin.library.servertasks.proconnect.ProConnectResponse
import com.garvelin.library.servertasks.user.GKLoginTask
import com.garvelin.library.servertasks.user.GetDevicesTask
import com.garvelin.library.servertasks.v3.PatchMobileActivationsTask
import com.garvelin.library.utilities.BrazeUtil
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.localpersistence.CompatiblePenListManager
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.util.ClockSyncUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.fragment.LoginProgressDialogFragment
import com.garvelin.logbook.utility.AdherenceCardsUtility
import com.garvelin.logbook.utility.LogoutUtil
import com.garvelin.logbook.utility.MedicationReferenceUtility
import com.garvelin.mids.core.MidsManager
import com.garvelin.networking.ApiListener
import com.garvelin.networking.apiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.serversync.ServerSyncConfig
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.GKConfig
import com.garvelin.util.MockUtil
import app.preferences.AppPreferences
import flavor.FactoryRegistry
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.ArrayList
import java.util.Date

/**
 * Subclasses implement performSignUp and may override login, loadArticles and postLoginAction;
 * enrollmentType decides whether a ProConnect provider link is made after sync and whether the
 * enrollment-started preference is cleared.
 */
abstract class FtueManager(
    protected val activity: LogbookBaseActivity,
    protected var enrollmentType: GKUser.EnrollmentType
) : KoinComponent {

    /**
     * Used only on the signup path; dismissProgressDialog(true) dismisses it if showing, and a
     * subclass is expected to assign it.
     */
    protected var signupProgressDialog: ProgressDialog? = null
    /**
     * Created fresh by showLoginProgressDialog on each non-signup device fetch, and fed sync
     * percentages from the sync listener.
     */
    protected var loginProgressDialogFragment: LoginProgressDialogFragment? = null
    /**
     * Stops a second login while one is running. It is cleared on login, site or device errors and when
     * the sync ends either way.
     */
    protected var callInProgress = false
    /**
     * Built once in setUpDialogs and reused for every ProConnect failure.
     */
    private var proConnectFailedDialog: AlertDialog.Builder? = null
    private var activationCodeWebLinkDialog: AlertDialog.Builder? = null
    private val compatiblePenListManager: CompatiblePenListManager by inject()

    /**
     * True while the signup path runs; it selects syncUser instead of the full sync and picks the
     * signup progress dialog, and every sync outcome resets it to false.
     */
    protected var firstTimeSignup = false

    /**
     * Set by activateUser before login so that sync success also creates pending goals; reset at
     * the end of either sync outcome.
     */
    protected var activationFlow = false
    protected lateinit var firstName: String
    protected lateinit var lastName: String
    protected lateinit var dateOfBirth: Date
    protected lateinit var email: String
    protected lateinit var password: String
    protected lateinit var address: GKAddress
    protected var countryOfResidence: String? = null
    protected var phone: String? = null
    protected var sms: Boolean = false
    protected var guardianFirstName: String? = null
    protected var guardianLastName: String? = null
    protected var guardianEmail: String? = null
    protected var consents: ArrayList<String>? = null
    /**
     * Must be non-null when enrollmentType is PROCONNECT, because sync success dereferences it
     * with !!; it is cleared right after that task starts.
     */
    protected var providerCode: String? = null

    init {
        setUpDialogs()
    }

    /**
     * Picks the dialog by the current firstTimeSignup value, so call it only before that flag is
     * reset.
     */
    private fun dismissProgressDialog() {
        dismissProgressDialog(firstTimeSignup)
    }

    private fun dismissProgressDialog(signup: Boolean) {
        if (signup) {
            if (signupProgressDialog != null && signupProgressDialog!!.isShowing) {
                signupProgressDialog!!.dismiss()
            }
        } else {
            // The login dialog is a fragment, so its visibility is checked through its inner
            // dialog rather than the fragment itself.
            loginProgressDialogFragment?.let {
                val dialog = it.dialog
                if (dialog != null && dialog.isShowing) {
                    // Dismissing a fragment while it is not resumed can fail once its state is
                    // saved, so dismissal is handed to dismissOnResume in that case.
                    if (it.isResumed) {
                        it.dismiss()
                    } else {
                        it.dismissOnResume()
                    }
                }
            }
        }
    }

    /**
     * Third step of the chain; after the device task succeeds it waits 300 ms, updates the server
     * clock offset, then runs one of two syncs whose outcome ends in onLoginOrSignupSyncSuccess or
     * onLoginOrSignupSyncError.
     */
    private fun getDevices(listener: ApiListener<Bundle?>?) {
        val retrofit = RetrofitUtil.createRetrofit(activity)
        GetDevicesTask(retrofit, activity).get(object: ApiListener<String>() {
            override fun onPreExecute() {}

            // Resets both flags so a later login attempt is not blocked, but leaves any progress
            // dialog as it is.
            override fun onError(e: Throwable?) {
                listener?.onGenericError(activity)
                firstTimeSignup = false
                callInProgress = false
            }

            override fun onSuccess(result: String) {
                // Signup has its own ProgressDialog, so the fragment progress dialog is shown only
                // for a plain login.
                if (!firstTimeSignup) {
                    showLoginProgressDialog()
                }
                val handler = Handler()
                handler.postDelayed({
                    ClockSyncUtility.updateServerOffset(activity)
                    // A new signup syncs only the user; the login path below also fetches the
                    // device and pen lists and runs the full sync.
                    if (firstTimeSignup) {
                        ServerSyncUtility.syncUser(activity, object : ServerSyncSession.ServerSyncProgressListener {
                            override fun onStart(objectClass: Class<*>) {}

                            override fun onComplete() {
                                onLoginOrSignupSyncSuccess(listener)
                            }

                            override fun onUpdate(progress: Int, total: Int) {}

                            override fun onError(e: Throwable) {
                                onLoginOrSignupSyncError(listener)
                            }
                        })
                    } else {
                        MidsManager.sharedInstance().loginStarted()
                        // Both downloads run in parallel with the sync and their results are
                        // ignored here, so the sync never waits for them.
                        DeviceListManager.download(activity, object : ApiListener<DeviceList>() {
                            override fun onSuccess(result: DeviceList) {}

                            override fun onError(e: Throwable?) {}
                        })
                        // The compatible pen list is not downloaded while running under tests.
                        if (!MockUtil.isRunningTest()) {
                            compatiblePenListManager.download(apiListener { })
                        }

                        ServerSyncUtility.sync(activity, object : ServerSyncSession.ServerSyncProgressListener {
                            // Highest progress value accepted so far.
                            var progress = 0

                            override fun onStart(objectClass: Class<*>) {}

                            override fun onComplete() {
                                onLoginOrSignupSyncSuccess(listener)
                            }

                            override fun onUpdate(progress: Int, total: Int) {
                                // Progress only moves forward and never past 100
                                if (this.progress < progress && progress <= 100) {
                                    this.progress = progress
                                }
                                // Turns the stored value into a percentage of total; for example
                                // updates of 30, 20 and 40 against a total of 200 give 15, 15 and
                                // 20 percent, since 20 is below the stored 30 and ignored.
                                loginProgressDialogFragment?.loginProgressListener?.setProgress(this.progress * 100 / total)
                            }

                            override fun onError(e: Throwable) {
                                onLoginOrSignupSyncError(listener)
                            }
                        }, true, object : ServerSyncConfig() {
                            override fun performConflictResolution(): Boolean {
                                return false
                            }

                            override fun sendSoftDeleted(): Boolean {
                                return false
                            }
                        })
                    }
                }, 300)
            }
        })
    }

    /**
     * Ends a failed sync by closing the progress dialog, showing a toast, de-authorizing the login
     * and clearing all three flags before telling the listener.
     */
    internal fun onLoginOrSignupSyncError(listener: ApiListener<Bundle?>?) {
        // Sync callbacks may arrive off the main thread, and the dialog and Toast must be handled
        // on it.
        activity.runOnUiThread {
            dismissProgressDialog()
            firstTimeSignup = false
            activationFlow = false
            Toast.makeText(activity, activity.getString(R.string.error_making_server_request), Toast.LENGTH_SHORT).show()
            activity.deAuthorizeLogin()
            callInProgress = false
            listener?.onGenericError(activity)
        }
    }

    /**
     * Final step of the chain: loads local data, sets up analytics identity, notifies the
     * listener, then picks ProConnect linking, enrollment or the post-login hook, and marks the
     * user logged in.
     */
    internal fun onLoginOrSignupSyncSuccess(listener: ApiListener<Bundle?>?) {
        AdherenceCardsUtility.checkReminders(activity, null)
        AppPreferences.regulateGlucoseDataSource(activity)
        MedicationReferenceUtility.loadMedicationReferences(activity)
        loadArticles(activity)

        // Cleared before the follow-up actions so that a new login is allowed even while the
        // ProConnect request is still pending.
        callInProgress = false
        FtueUtility.setCrashlyticsUserId(activity)

        val gkUser = AppPreferences.getGKUser(activity)
        if (gkUser != null) {
            EventLogging.initSegmentLoggingAndIdentify(activity, gkUser)
            BrazeUtil.setupAndIdentifyBrazeUser(activity, gkUser)
        }

        // Only a new account logs the enrollment event and turns on push.
        if (firstTimeSignup) {
            EventLogging.logEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.ENROLLMENT_COMPLETED_USER_SIGN_UP_MOBILE)
            AppPreferences.setPushEnabled(activity, true)
        }
        // Pending goals are created for both new signups and activated accounts, and only in the
        // redesign configuration.
        if (firstTimeSignup || activationFlow) {
            if (GKConfig.isRedesign(activity)) {
                GoalsUtil.createPendingGoals(activity)
            }
        }

        FtueUtility.updateTmaSerialIfNeeded(activity)
        listener?.onSuccess(null)
        // For ProConnect, the progress dialog stays up until the provider link request finishes,
        // and enrollment starts only if it succeeds.
        if (enrollmentType == GKUser.EnrollmentType.PROCONNECT) {
            // firstTimeSignup is reset at the end of this method before the async callback runs,
            // so its value is captured here for the right dialog to be dismissed later.
            val signup = firstTimeSignup
            GKProConnectTask(activity, providerCode!!).execute(object : ApiListener<ProConnectResponse>() {
                override fun onSuccess(result: ProConnectResponse) {
                    val hypoEnabled = result.providerGroupSite.hypoEnabled
                    AppPreferences.setSignupProconnectProviderName(activity, result.providerGroupSite.name)
                    AppPreferences.setHypoAwarePreference(activity, hypoEnabled)
                    dismissProgressDialog(signup)
                    postSignupAction(activity)
                }

                override fun onError(e: Throwable?) {
                    dismissProgressDialog(signup)
                    showFailedProConnect()
                }

                override fun onPreExecute() {}
            })
            // Cleared right after the request starts, so a later sync without a new code cannot
            // reach this branch with a null code.
            providerCode = null
        } else if (firstTimeSignup) {
            postSignupAction(activity)
        } else {
            postLoginAction()
        }

        // Runs whatever branch was taken above, including while the ProConnect request is still
        // pending.
        AppPreferences.setLoggedIn(activity, true)

        // Lets the screen turn off normally once the flow ends.
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Reset last, after every branch above has read these flags.
        firstTimeSignup = false
        activationFlow = false
    }

    protected open fun loadArticles(activity: Context?) {}

    protected open fun postLoginAction() {}

    abstract fun performSignUp(apiListener: ApiListener<Bundle?>, logInFlowListener: DialogInterface.OnClickListener)

    /**
     * Closes the progress dialog and starts enrollment; on the ProConnect path
     * dismissProgressDialog(signup) has already run before this.
     */
    private fun postSignupAction(activity: Activity) {
        dismissProgressDialog()
        FtueUtility.startEnrollment(activity)
    }

    /**
     * Called from init, so both builders exist before any show method runs.
     */
    private fun setUpDialogs() {
        proConnectFailedDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.proconnect_failed)
            .setMessage(R.string.proconnect_failed_message)
            .setPositiveButton(R.string.ok, null)

        // No button is set here; showActivationCodeWebLinkDialog adds it with the link to open.
        activationCodeWebLinkDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.reroute_title)
            .setMessage(R.string.reroute_message)
    }

    /**
     * Adds a new non-cancelable progress fragment each time it is called and keeps it in
     * loginProgressDialogFragment for later updates and dismissal.
     */
    private fun showLoginProgressDialog(): LoginProgressDialogFragment {
        loginProgressDialogFragment = LoginProgressDialogFragment.newInstance()
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        loginProgressDialogFragment!!.isCancelable = false
        fragmentTransaction.add(loginProgressDialogFragment!!, "login_progress_fragment")
        fragmentTransaction.commit()
        return loginProgressDialogFragment!!
    }

    /**
     * Patches the mobile activation with the activity's intent extras, then on success logs in
     * through a LoginManager built from the intent's email and password; activation errors go to
     * onActivationError.
     */
    fun activateUser(observer: Observer<Any>, onActivationError: (error: Throwable?) -> Unit) {
        val activationTask = PatchMobileActivationsTask(activity)
        activationTask.execute(object : ApiListener<PatchMobileActivationsTask.ResponseModel>() {
            override fun onSuccess(result: PatchMobileActivationsTask.ResponseModel) {
                // Set before login so the following sync success creates pending goals.
                activationFlow = true
                val loginManager = FactoryRegistry.create(
                    LoginManager::class.java,
                    activity,
                    activity.intent.getStringExtra("email"),
                    activity.intent.getStringExtra("password")
                ) as LoginManager
                loginManager.login(observer)
            }

            override fun onError(e: Throwable?) {
                onActivationError(e)
            }
        }, PatchMobileActivationsTask.RequestModel(activity.intent.extras!!))
    }

    /**
     * Second step of the chain; on success it clears the enrollment-started preference for LOGIN
     * enrollments and moves on to getDevices.
     */
    protected fun getProviderGroupSites(listener: ApiListener<Bundle?>?) {
        val getProviderGroupSitesTask = GKGetProviderGroupSitesTask(activity)
        getProviderGroupSitesTask.execute(object : ApiListener<List<ProviderGroupSite>>() {
            override fun onPreExecute() {}

            override fun onError(e: Throwable?) {
                listener?.onGenericError(activity)
                callInProgress = false
            }

            override fun onSuccess(result: List<ProviderGroupSite>) {
                if (enrollmentType == GKUser.EnrollmentType.LOGIN) {
                    AppPreferences.setEnrollmentStarted(activity, false)
                }
                getDevices(listener)
            }
        })
    }

    /**
     * Entry point of the chain; a call made while another is running returns at once without
     * notifying the listener.
     */
    open fun login(email: String, password: String, listener: ApiListener<Bundle?>?) {
        if (callInProgress) {
            return
        }
        callInProgress = true

        // Drops the old cookie and any running sync session so nothing from an earlier session is
        // mixed into this login.
        AppPreferences.clearCookie(activity)
        ServerSyncSession.cancelLastActiveSession()
        GKLoginTask(activity, email, password, object: ApiListener<String>() {
            override fun onPreExecute() {
                listener?.onPreExecute()
            }

            override fun onError(exception: Throwable?) {
                listener?.onError(exception)
                callInProgress = false
            }

            // callInProgress stays true here; it is cleared only when a later step fails or the
            // sync ends.
            override fun onSuccess(result: String) {
                getProviderGroupSites(listener)
            }
        }).execute()
    }

    /**
     * The OK button runs the given listener, which lets the caller switch to the login flow.
     */
    protected fun showAccountAlreadyExistsDialog(logInFlowListener: DialogInterface.OnClickListener) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(R.string.error)
        alertDialogBuilder.setMessage(R.string.already_have_account)
        alertDialogBuilder.setPositiveButton(R.string.ok, logInFlowListener)
        alertDialogBuilder.show()
    }

    /**
     * The positive button is replaced on every call, so it opens the latest url passed in.
     */
    protected fun showActivationCodeWebLinkDialog(url: String?) {
        if (activationCodeWebLinkDialog != null) {
            activationCodeWebLinkDialog!!.setPositiveButton(R.string.ok) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            }
            activationCodeWebLinkDialog!!.show()
        }
    }

    /**
     * Relies on the builder that setUpDialogs always creates during init.
     */
    protected fun showFailedProConnect() {
        proConnectFailedDialog!!.show()
    }

    /**
     * Offers to log in through the listener, or cancel and just close the dialog.
     */
    protected fun showGarvelinAccExistsDialog(logInFlowListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity).apply {
            setTitle(R.string.email_already_in_use)
            setMessage(R.string.email_already_used_message)
            setPositiveButton(R.string.login, logInFlowListener)
            setNegativeButton(R.string.cancel) { di, _ -> di.dismiss() }
        }.show()
    }

    /**
     * A one-off error dialog with no action beyond closing it.
     */
    protected fun showServerError() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.error)
            .setMessage(R.string.error_making_server_request)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Copies the signup data into fields, wipes local data while keeping selected settings, then
     * hands off to the subclass's performSignUp.
     */
    fun signUp(data: Bundle, apiListener: ApiListener<Bundle?>, logInFlowListener: DialogInterface.OnClickListener) {
        // firstName, lastName, email and password must be present in the bundle, as the !! fails
        // on a missing key.
        this.firstName = data.getString("firstName")!!
        this.lastName = data.getString("lastName")!!
        this.countryOfResidence = data.getString("countryOfResidence")
        this.phone = data.getString("phone")
        this.sms = data.getBoolean("sms")
        this.guardianEmail = data.getString("guardianEmail")
        this.guardianFirstName = data.getString("guardianFirstName")
        this.guardianLastName = data.getString("guardianLastName")
        this.consents = data.getStringArrayList("consents")
        this.email = data.getString("email")!!
        this.password = data.getString("password")!!
        this.providerCode = data.getString("code")
        // A missing dateOfBirth key reads as 0, giving the epoch date.
        this.dateOfBirth = Date(data.getLong("dateOfBirth"))

        // These settings survive the data reset below
        val preferredUnitOfMeasure = AppPreferences.getPreferredUnitOfMeasure(activity)
        val majorityAge = AppPreferences.getMajorityAge(activity)
        val apiBaseUrl = AppPreferences.getApiBaseUrl(activity)
        val webAppUrl = AppPreferences.getWebAppUrl(activity)
        val middlewareUrl = AppPreferences.getOmnipodMiddlewareUrl(activity)
        val analyzerUrl = AppPreferences.getAnalyzerUrl(activity)
        val defaultWeightUnit = AppPreferences.getDefaultWeightUnit(activity)

        // Clears local data and then writes the saved units, majority age and server URLs back, so
        // the new account still talks to the same servers.
        LogoutUtil.clearData(activity)
        AppPreferences.setPreferredUnitOfMeasure(activity, preferredUnitOfMeasure)
        AppPreferences.setMajorityAge(activity, majorityAge)
        AppPreferences.setApiBaseUrl(activity, apiBaseUrl)
        AppPreferences.setWebAppUrl(activity, webAppUrl)
        AppPreferences.setOmnipodMiddlewareUrl(activity, middlewareUrl)
        AppPreferences.setAnalyzerUrl(activity, analyzerUrl)
        AppPreferences.setDefaultWeightUnit(activity, defaultWeightUnit)
        AppPreferences.clearCookie(activity)

        // The cookie is cleared before this call and again right after it returns.
        performSignUp(apiListener, logInFlowListener)

        AppPreferences.clearCookie(activity)
    }
}
