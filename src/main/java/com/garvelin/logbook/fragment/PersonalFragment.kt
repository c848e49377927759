/*
 * Shows and edits the user's personal profile: name, email, diabetes type, gender, date of birth,
 * height, weight, country and guardian email, plus ProConnect, delete-account and log-out entries.
 * onViewCreated binds the view fields. onActivityCreated then fills them from the view model,
 * wires click listeners and registers LiveData observers, and it relies on those fields already
 * being bound. Gender and diabetes edits are posted as PersonalFragmentAction values to the view
 * model, and the action observer applies them and refreshes the row. Logout sync state, progress
 * and errors arrive as LiveData and drive three dialogs that are held in fields and dismissed in
 * onDestroyView.
 */
package com.garvelin.logbook.fragment

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.garvelin.config.AppConfig
import com.garvelin.config.Feature
import com.garvelin.config.FeatureEnum
import com.garvelin.config.FeatureFlag
import com.garvelin.config.NavigationFeature
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.i18n.getStringForHeight
import com.garvelin.i18n.getStringForWeight
import com.garvelin.library.dialogs.FixedHoloDatePickerDialog
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.DeleteAccountActivity
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.proconnect.ProConnectLegacyActivity
import com.garvelin.logbook.flows.proConnectFlow
import com.garvelin.logbook.model.fragment.PersonalFragmentAction
import com.garvelin.logbook.ui.MaxWidthButton
import com.garvelin.logbook.viewmodel.PersonalFragmentViewModel
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import flow.FlowCoordinator
import app.preferences.AppPreferences
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Date

class PersonalFragment : GarvelinBaseFragment() {
    private lateinit var userName: MaxWidthButton
    private lateinit var userEmail: MaxWidthButton
    private lateinit var typeOfDiabetes: MaxWidthButton
    private lateinit var gender: MaxWidthButton
    private lateinit var countryOfResidence: MaxWidthButton
    private lateinit var guardianEmailLayout: LinearLayoutCompat
    private lateinit var guardianEmail: MaxWidthButton
    private lateinit var deleteAccountButton: MaxWidthButton
    private lateinit var dateOfBirth: MaxWidthButton
    private lateinit var height: MaxWidthButton
    private lateinit var weight: MaxWidthButton
    private lateinit var proConnectButton: MaxWidthButton
    private lateinit var deleteButtonLayout: LinearLayout
    private lateinit var logOutButton: RelativeLayout
    private lateinit var parentActivity: LogbookBaseActivity
    /**
     * Copied from the view model in setUpView before setBlueText reads it. Reading it earlier
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var localizedCountry: String

    private val viewModel: PersonalFragmentViewModel by viewModel()

    /**
     * Dialogs are kept nullable so observers can replace them and onDestroyView can dismiss and
     * clear them.
     */
    private var dlgSyncProgress: ProgressDialog? = null
    private var dlgLossOfData: AlertDialog? = null
    private var dlgLogout: ProgressDialog? = null

    /**
     * Built once, on first use, with the context current at that time. The stored Builder creates
     * and shows a new dialog on each show() call. Its OK button only closes the dialog.
     */
    private val dobAdultToMinorWarningDialog by lazy {
        AlertDialog
            .Builder(requireContext())
            .apply {
                setTitle(requireContext().getString(R.string.date_of_birth))
                setMessage(requireContext().getString(R.string.date_of_birth_adult_to_minor_explanation))
                setPositiveButton(requireContext().getString(R.string.ok)) { _, _ -> }
            }
    }

    /**
     * Choosing yes starts serverSyncAndLogout, whose progress and errors come back through the
     * syncInProgress, syncProgress and syncError observers. Choosing no also dismisses any sync
     * progress dialog. The dialog is not cancelable, so back or outside taps cannot close it
     * without a choice.
     */
    private fun displayLogoutDialog() {
        val context = context;
        AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setTitle(context?.getString(R.string.log_out))
            .setMessage(context?.getString(R.string.logout_message))
            .setPositiveButton(R.string.yes) { _, _ -> viewModel.serverSyncAndLogout() }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.cancel()
                dlgSyncProgress?.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Opened by the syncError observer. Yes continues with logoutTask even though the upload
     * failed. The dialog is kept in dlgLossOfData so that observer can see one is already showing
     * and not stack another.
     */
    private fun displayLossOfDataDialog() {
        dlgLossOfData = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.upload_error)
            .setMessage(R.string.upload_sync_error_message)
            .setPositiveButton(R.string.yes) { _, _ -> viewModel.logoutTask() }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.cancel()
                dlgSyncProgress?.dismiss()
            }
            .setCancelable(false)
            .create()

        dlgLossOfData?.show()
    }

    /**
     * Dismisses any dialog already held under the DIALOG tag, so only one height or weight dialog
     * is open at a time. The transaction is added to the back stack and is then committed by
     * DialogFragment.show.
     */
    private fun getFragmentTransaction(): FragmentTransaction {
        val transaction = parentActivity.supportFragmentManager.beginTransaction()
        val prev: Fragment? = parentActivity.supportFragmentManager.findFragmentByTag(DIALOG)
        prev?.apply { (this as DialogFragment).dismiss() }
        transaction.addToBackStack(null)
        return transaction
    }

    /**
     * The menu is chosen by comparing the button's title with the localized gender string. Any
     * other button gets the diabetes-type menu. The popup is anchored on lblPopup inside the
     * clicked view.
     */
    private fun initiatePopupMenu(view: View, selectedButton: MaxWidthButton?) {
        val v = view.findViewById<View>(R.id.lblPopup)
        val popup = PopupMenu(parentActivity, v)
        if (selectedButton?.title == parentActivity.getString(R.string.gender)) {
            popup.menuInflater.inflate(R.menu.gender_popup, popup.menu)
        } else {
            popup.menuInflater.inflate(R.menu.type_of_diabetes_popup, popup.menu)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            if (selectedButton?.title == parentActivity.getString(R.string.gender)) {
                // Item ids map to enum values, and unknown ids fall back to NOT_SPECIFIED. For
                // example, R.id.female gives FEMALE.
                val userGender: GKUser.Gender = when (menuItem.itemId) {
                    R.id.male -> GKUser.Gender.MALE
                    R.id.female -> GKUser.Gender.FEMALE
                    else -> GKUser.Gender.NOT_SPECIFIED
                }
                onGenderChange(userGender)
            } else if (selectedButton?.title == parentActivity.getString(R.string.type_of_diabetes)) {
                val diabetesType: GKUser.DiabetesType = when (menuItem.itemId) {
                    R.id.none -> GKUser.DiabetesType.NONE
                    R.id.type1 -> GKUser.DiabetesType.TYPE_1
                    R.id.type2 -> GKUser.DiabetesType.TYPE_2
                    R.id.gestational -> GKUser.DiabetesType.GESTATIONAL
                    R.id.preDiabetes -> GKUser.DiabetesType.PRE_DIABETES
                    R.id.lada -> GKUser.DiabetesType.LADA
                    R.id.other -> GKUser.DiabetesType.OTHER
                    else -> GKUser.DiabetesType.NOT_SPECIFIED
                }
                onDiabetesTypeChange(diabetesType)
            }
            // The menu item's title is shown at once. The action observer then overwrites it with
            // the view model's localized string for the stored value.
            selectedButton?.apply {
                setSubtext(menuItem.title.toString())
            }
            false
        }
        popup.show()
    }

    /**
     * Passes the current skin so the delete screen can match this one.
     */
    private fun onDeleteClick() {
        val intent = Intent(activity, DeleteAccountActivity::class.java)
        intent.putExtra("skin", skin)
        startActivity(intent)
    }

    /**
     * The value is sent through the view model's action stream rather than stored here. The
     * observer in setObservers performs the update.
     */
    private fun onDiabetesTypeChange(newDiabetesType: GKUser.DiabetesType) {
        viewModel.onNewAction(PersonalFragmentAction.UpdateDiabetesType(newDiabetesType))
    }

    private fun onGenderChange(newUserGender: GKUser.Gender) {
        viewModel.onNewAction(PersonalFragmentAction.UpdateGender(newUserGender))
    }

    /**
     * The dialog's callback receives the edited user. It refreshes only the height row and
     * replaces viewModel.gkUser, so later reads see the new height.
     */
    private fun onHeightClick() {
        val transaction = getFragmentTransaction()
        HeightDialogFragment.newInstance { user: GKUser ->
            height.setSubtext(user.getStringForHeight(parentActivity))
            viewModel.gkUser = user
        }.show(transaction, DIALOG)
    }

    private fun onProConnectClick() {
        val context = requireContext();
        // The CRO configuration opens the legacy activity. Every other configuration runs
        // proConnectFlow through FlowCoordinator.
        if (GKConfig.isCro(context)) {
            val intent = Intent(activity, ProConnectLegacyActivity::class.java)
            intent.putExtra("skin", skin)
            startActivity(intent)
        } else {// Start the ProConnect flow
            FlowCoordinator.start(
                requireContext().proConnectFlow(skin),
                requireContext()
            )
        }
    }

    /**
     * Weight units are looked up again on each callback, from the stored preference or else the
     * country default. After storing the user, setBlueText redraws every row, not only weight.
     */
    private fun onWeightClick() {
        val transaction = getFragmentTransaction()
        WeightDialogFragment.newInstance { user: GKUser ->
            val weightUnits = UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(
                requireContext()
            )
            weight.setSubtext(
                user.getStringForWeight(
                    parentActivity,
                    user.weight,
                    weightUnits
                )
            )
            viewModel.gkUser = user
            setBlueText()
        }.show(transaction, DIALOG)
    }

    /**
     * Every subtext is redrawn from viewModel.gkUser. When that is null, the user rows keep their
     * current text, but country and guardian email are still refreshed.
     */
    private fun setBlueText() {
        viewModel.gkUser?.let { user ->
            userName.setSubtext(user.fullName())
            userEmail.setSubtext(user.email)
            typeOfDiabetes.setSubtext(viewModel.getLocalizedStringForUserDiabetesType())
            dateOfBirth.setSubtext(viewModel.getStringForUserDOB())
            gender.setSubtext(viewModel.getLocalizedStringForUserGender())
            height.setSubtext(user.getStringForHeight(parentActivity))
            val weightUnits = UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(requireContext())
            weight.setSubtext(user.getStringForWeight(parentActivity, user.weight, weightUnits))
        }
        countryOfResidence.setSubtext(localizedCountry)

        updateGuardianEmailView()
    }

    /**
     * ProConnect and delete share the ButtonClickListener class, which dispatches on view id. The
     * other rows have their own lambdas.
     */
    private fun setListeners() {
        typeOfDiabetes.setOnClickListener { view: View ->
            initiatePopupMenu(
                view,
                typeOfDiabetes
            )
        }
        gender.setOnClickListener { view: View -> initiatePopupMenu(view, gender) }
        dateOfBirth.setOnClickListener { showDatePickerDialog() }
        height.setOnClickListener { onHeightClick() }
        weight.setOnClickListener { onWeightClick() }
        proConnectButton.setOnClickListener(ButtonClickListener())
        deleteAccountButton.setOnClickListener(ButtonClickListener())
        logOutButton.setOnClickListener { displayLogoutDialog() }
    }

    private fun setObservers() {
        // For update actions, the view model is changed first and the subtext is then read back
        // from it. This makes the row show the stored, localized value.
        viewModel.action.observe(viewLifecycleOwner){
            when (it) {
                is PersonalFragmentAction.UpdateDiabetesType -> {
                    viewModel.updateDiabetesType(it.diabetesType)
                    typeOfDiabetes.setSubtext(viewModel.getLocalizedStringForUserDiabetesType())
                }

                is PersonalFragmentAction.UpdateGender -> {
                    viewModel.updateGender(it.userGender)
                    gender.setSubtext(viewModel.getLocalizedStringForUserGender())
                }

                is PersonalFragmentAction.ShowDobAdultToMinorWarning -> {
                    showDobAdultToMinorWarning()
                }

                is PersonalFragmentAction.ShowMinorToAdultTermsActivity -> {
                    showMinorToAdultConsent(it.intent)
                }

                is PersonalFragmentAction.UpdateDobViews -> {
                    updateDobViews(it.dob)
                }
            }
        }
        // Every emission dismisses the current progress dialog. A true value then creates a fresh
        // determinate dialog with a range of 0 to 100. A false value leaves none showing.
        viewModel.syncInProgress.observe(viewLifecycleOwner){ inProgress->
            dlgSyncProgress?.dismiss()
            if (inProgress) {
                dlgSyncProgress?.dismiss()
                dlgSyncProgress = ProgressDialog(activity, R.style.AppCompatAlertDialogStyle).apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    setMessage(this.context.getString(R.string.progress_logging_out))
                    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    setProgressNumberFormat("")
                    max = 100
                }.also { it.show() }
            }
        }

        // Progress is applied only while a dialog is showing. Values that arrive before
        // syncInProgress turns true are dropped.
        viewModel.syncProgress.observe(viewLifecycleOwner){ progress ->
            dlgSyncProgress?.let { progressDialog ->
                if (progressDialog.isShowing) progressDialog.setProgress(progress)
            }
        }

        // The loss-of-data dialog opens only when the error is true and no such dialog is already
        // showing.
        viewModel.syncError.observe(viewLifecycleOwner) { error ->
            if (!(dlgLossOfData?.isShowing == true) && error) {
                displayLossOfDataDialog()
            }
        }

        // Any previous logout dialog is dismissed first. A true value shows a non-cancelable
        // spinner with no progress value.
        viewModel.isLoggingOut.observe(viewLifecycleOwner){ isLoggingOut ->
            dlgLogout?.dismiss()
            if (isLoggingOut) {
                dlgLogout = ProgressDialog(activity,  R.style.AppCompatAlertDialogStyle).apply {
                    isIndeterminate = true
                    setMessage(this.context.getString(R.string.progress_logging_out))
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                }.also{ it.show() }
            }
        }

        viewModel.deleteButtonLayoutVisibility.observe(viewLifecycleOwner){ visibility ->
            deleteButtonLayout.visibility = visibility
        }
    }

    /**
     * Order matters here. localizedCountry must be set before setBlueText reads it, and views are
     * filled before listeners can fire.
     */
    private fun setUpView() {
        localizedCountry = viewModel.localizedCountry
        countryOfResidence.visibility = viewModel.countryOfResidenceVisibility

        setBlueText()
        setListeners()
        setViewVisibility()
    }

    /**
     * Reads the feature flags under the Navigation feature's path. The first pair whose key equals
     * the PROVIDER string supplies the flag. The ProConnect button is shown only when that flag is
     * ENABLED, and any other flag hides it.
     */
    private fun setViewVisibility() {
        val appConfig: AppConfig = AppPreferences.getAppConfig(context)
        val key: FeatureEnum = NavigationFeature.PROVIDER
        @Suppress("UNCHECKED_CAST")
        val path = appConfig.getPathForClass(Feature.Navigation::class.java) as Collection<String>
        // The provider entry counts as enabled when it is not configured
        val flag = appConfig.featuresForPath(*path.toTypedArray())
            .firstOrNull { (it.first as String) == key.stringValue() }
            ?.second as FeatureFlag? ?: FeatureFlag.ENABLED
        proConnectButton.visibility = if (flag != FeatureFlag.ENABLED) View.GONE else View.VISIBLE
    }

    private fun showDatePickerDialog() {
        // With no stored birth date, the picker opens on 1 January 1970 GMT. The month is
        // zero-based like DatePicker's, so 0 is January, and the listener below passes the
        // picker's month straight back into makeDateGMT.
        val calendar = viewModel.gkUser?.dateOfBirthGMT  ?: DateUtil.makeDateGMT(1970, 0, 1, 0, 0)

        val year: Int = DateUtil.getYearGMT(calendar)
        val month: Int = DateUtil.getMonthGMT(calendar)
        val day: Int = DateUtil.getDayOfMonthGMT(calendar)

        val contextThemeWrapper =
            ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)

        val datePickerDialog = FixedHoloDatePickerDialog(
            contextThemeWrapper,
            onDobSetListener,
            year,
            month,
            day
        )

        // Limits the picker to today, so no future birth date can be chosen.
        datePickerDialog.datePicker.maxDate = Date().time

        datePickerDialog.show()
    }

    /**
     * The picked day becomes midnight GMT. For example, 5 March 1990 arrives as (1990, 2, 5) and
     * becomes makeDateGMT(1990, 2, 5, 0, 0), which is then handed to onDobSet.
     */
    private val onDobSetListener =
        DatePickerDialog.OnDateSetListener { datePicker: DatePicker, year: Int, month: Int, day: Int ->
            val date = DateUtil.makeDateGMT(year, month, day, 0, 0)
            viewModel.onDobSet(date)
        }

    private fun showDobAdultToMinorWarning() {
        dobAdultToMinorWarningDialog.show()
    }

    private fun showMinorToAdultConsent(intent: Intent) {
        startActivity(intent)
    }

    /**
     * A birth-date change can change whether the guardian email row applies, so that row is
     * re-evaluated after the date text.
     */
    private fun updateDobViews(date: Date) {
        dateOfBirth.setSubtext(LocalizedDateUtil.formatEventDate(date))
        updateGuardianEmailView()
    }

    /**
     * The guardian address comes from AppPreferences, not from the user model, and is drawn grey
     * rather than blue. The view model decides whether the row is visible.
     */
    private fun updateGuardianEmailView() {
        if (viewModel.shouldShowGuardianEmail()) {
            guardianEmailLayout.visibility = View.VISIBLE
            guardianEmail.changeBlueTextToGrey()
            guardianEmail.setSubtext(AppPreferences.getGuardianEmail(requireContext()))
        } else {
            guardianEmailLayout.visibility = View.GONE
        }
    }

    /**
     * Runs after onViewCreated, so every lateinit view is bound. The cast throws if the host is
     * not a LogbookBaseActivity. Observers are registered after the first fill, and the skin is
     * applied last.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        parentActivity = activity as LogbookBaseActivity
        setUpView()
        setObservers()
        readAndApplySkin()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_personal_layout, container, false)
    }

    /**
     * Dismissing here keeps dialogs from outliving the view's window. Clearing the fields stops a
     * later observer from dismissing a stale dialog.
     */
    override fun onDestroyView() {
        dlgSyncProgress?.dismiss()
        dlgSyncProgress = null
        dlgLogout?.dismiss()
        dlgLogout = null
        dlgLossOfData?.dismiss()
        dlgLossOfData = null
        super.onDestroyView()
    }

    /**
     * The toolbar belongs to the activity, so its title is set again on each resume. The safe call
     * skips this when the activity has no toolbar_title view.
     */
    override fun onResume() {
        super.onResume()
        viewModel.handleResume()
        requireActivity().findViewById<GarvelinTextView>(R.id.toolbar_title)?.setText(R.string.profile)
    }

    /**
     * Binds every view field. Each id must exist in profile_personal_layout with the matching
     * type, or the later cast or first use fails.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userName = view.findViewById(R.id.userName)
        userEmail = view.findViewById(R.id.userEmail)
        guardianEmailLayout = view.findViewById(R.id.guardianEmailLayout)
        guardianEmail = view.findViewById(R.id.guardianEmail)
        typeOfDiabetes = view.findViewById(R.id.typeOfDiabetes)
        gender = view.findViewById(R.id.gender)
        dateOfBirth = view.findViewById(R.id.dateOfBirth)
        height = view.findViewById(R.id.height)
        weight = view.findViewById(R.id.weight)
        countryOfResidence = view.findViewById(R.id.countryOfResidence)
        proConnectButton = view.findViewById(R.id.proConnectButton)
        deleteButtonLayout = view.findViewById(R.id.deleteButtonLayout)
        deleteAccountButton = view.findViewById(R.id.deleteAccountButton)
        logOutButton = view.findViewById(R.id.logOutButton)

    }


    /**
     * An inner class, so it can call the fragment's private handlers. Clicks from any other view
     * id are ignored.
     */
    inner class ButtonClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.proConnectButton -> {
                    onProConnectClick()
                }
                R.id.deleteAccountButton -> {
                    onDeleteClick()
                }
            }
        }
    }

    companion object {
        /**
         * Tag shared by the height and weight dialogs and by the lookup in getFragmentTransaction.
         */
        private const val DIALOG = "dialog"
    }
}
