/*
 * Builds a profile settings screen of buttons for glucose data source, meter units, meal times,
 * target range, prime detection, activation code and a consent switch. Android calls onCreateView
 * to inflate the layout, then onViewCreated to bind the buttons, then onActivityCreated, which
 * stores the host activity and runs setup. Setup reads visibility and subtext strings from the
 * view model and attaches observers, listeners and the switch. The data source and units buttons
 * open popup menus whose resource, item filter and click handling all come from the view model,
 * whose LiveData titles then refresh the subtexts. The remaining buttons share one listener that
 * starts activities by view id.
 */
package com.garvelin.logbook.fragment

import org.koin.android.ext.android.get
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.view.iterator
import androidx.lifecycle.Observer
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ActivationActivity
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.PrimeDetectionActivity
import com.garvelin.logbook.activity.SetMealTimesActivity
import com.garvelin.logbook.activity.SetTargetBGActivity
import com.garvelin.logbook.ui.MaxWidthButton
import com.garvelin.logbook.utility.ToolbarUtility
import com.garvelin.logbook.viewmodel.SettingsFragmentViewModel
import com.garvelin.util.GKConfig
import com.garvelin.util.IntentConstants

class SettingsFragment : GarvelinBaseFragment() {
    companion object {
        val TAG: String = SettingsFragment::class.java.simpleName
    }

    /**
     * Assigned in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var parentActivity: LogbookBaseActivity

    /**
     * These views are bound in onViewCreated, which runs before onActivityCreated, so setup can
     * use them.
     */
    private lateinit var glucoseDataSource: MaxWidthButton
    private lateinit var meterUnits: MaxWidthButton
    private lateinit var setMealTimes: MaxWidthButton
    private lateinit var setTargetBGRange: MaxWidthButton
    private lateinit var primeDetectionButton: MaxWidthButton
    private lateinit var shareDataWithNovoSection: LinearLayout
    private lateinit var shareDataWithNovo: MaxWidthButton
    private lateinit var activationCode: MaxWidthButton

    /**
     * The Context passed here comes from Koin's get, which runs when the fragment is constructed.
     */
    private val viewModel: SettingsFragmentViewModel by flavoredViewModel(get<Context>())

    /**
     * A single listener instance, created on first use and shared by four buttons; it tells them
     * apart by view id.
     */
    private val buttonClickListener by lazy { ButtonClickListener() }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws ClassCastException if the host activity is not a LogbookBaseActivity.
        parentActivity = activity as LogbookBaseActivity
        setup()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profile_settings_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        glucoseDataSource = view.findViewById(R.id.glucoseDataSource)
        primeDetectionButton = view.findViewById(R.id.primeDetectionButton)
        meterUnits = view.findViewById(R.id.meterUnits)
        setMealTimes = view.findViewById(R.id.setMealTimes)
        setTargetBGRange = view.findViewById(R.id.setTargetBGRange)
        shareDataWithNovoSection = view.findViewById(R.id.shareDataWithNovoSection)
        shareDataWithNovo = view.findViewById(R.id.shareDataWithNovo)
        activationCode = view.findViewById(R.id.activationCode)
    }

    private fun setupTitle() {
        // The toolbar title is set only for the old skin; the redesigned skin leaves the toolbar
        // untouched.
        if (!GKConfig.isRedesign(parentActivity)) { //old skin
            ToolbarUtility.setTitle(parentActivity, R.id.toolbar, R.string.profile)
        }
    }

    private fun setup() {
        setupTitle()
        setUpView()
    }

    private fun setUpView() {
        // This container is looked up in the host activity's layout, not in the fragment's view,
        // so the host must contain that id.
        parentActivity.findViewById<LinearLayout>(R.id.activation_button_container).visibility = viewModel.showActivationContainer()
        primeDetectionButton.visibility = viewModel.shouldShowPrimeDetection()
        setUpObservers()
        // Writes the current strings directly, so the subtexts are filled even before the LiveData
        // observers deliver a value.
        setUpBlueText()
        setUpListeners()
        setUpSwitches()
    }

    private fun setUpBlueText() {
        glucoseDataSource.setSubtext(viewModel.getStringForDataSource())
        meterUnits.setSubtext(viewModel.getStringForMeterUnits())
    }

    private fun setUpListeners() {
        // Each click inflates a new popup, so the filter and the labels are evaluated afresh every
        // time.
        glucoseDataSource.setOnClickListener { view ->
            initiatePopupMenu(view, viewModel.getDataSourceMenuResId(), viewModel.getDataSourceMenuItemFilter(), viewModel.dataSourceOnMenuItemClickListener)
        }
        meterUnits.setOnClickListener { view ->
            initiatePopupMenu(view, viewModel.getMeterUnitsMenuResId(), viewModel.getMeterUnitsMenuItemFilter(), viewModel.meterUnitsOnMenuItemClickListener)
        }
        primeDetectionButton.setOnClickListener(buttonClickListener)
        setMealTimes.setOnClickListener(buttonClickListener)
        setTargetBGRange.setOnClickListener(buttonClickListener)
        activationCode.setOnClickListener(buttonClickListener)
    }

    private fun setUpSwitches() {
        shareDataWithNovoSection.visibility = viewModel.showShareDateWithC4C()
        // The saved consent state is applied before the listener is attached, so setting it does
        // not reach onNovoConsentValueChange.
        shareDataWithNovo.setSwitchState(ConsentsManager.hasAgreedTo(GKConsent.AgreementType.NOVO_MIDS))
        shareDataWithNovo.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onNovoConsentValueChange(isChecked)
        }
    }

    /**
     * The observers are bound to the fragment's view lifecycle, so they update these buttons
     * only while this view exists.
     */
    private fun setUpObservers() {
        viewModel.dataSourceTitle.observe(viewLifecycleOwner, Observer { stringForDataSource ->
            glucoseDataSource.setSubtext(stringForDataSource)
        })
        viewModel.meterUnitsTitle.observe(viewLifecycleOwner, Observer { stringForMeterUnits ->
            meterUnits.setSubtext(stringForMeterUnits)
        })
    }

    /**
     * The popup is anchored to the lblPopup child inside the clicked button and aligned to its
     * right edge.
     */
    private fun initiatePopupMenu(view: View, menuRes: Int, itemFilter: ((MenuItem) -> Boolean)?, itemOnclickListener: PopupMenu.OnMenuItemClickListener) {
        val popup = PopupMenu(activity, view.findViewById(R.id.lblPopup), Gravity.RIGHT)
        val inflater = popup.menuInflater
        inflater.inflate(menuRes, popup.menu)

        // hide the menu items the filter rejects
        itemFilter?.let { filter ->
            for (menuItem in popup.menu) {
                // Accepted items are set visible as well, so the filter's result overrides any
                // visibility set in the menu resource; a null filter leaves that resource's
                // visibility unchanged.
                menuItem.isVisible = filter(menuItem)
            }
        }

        popup.setOnMenuItemClickListener(itemOnclickListener)
        popup.show()
    }

    private inner class ButtonClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val vId = view.id
            // A click from any other view id matches no branch and does nothing.
            when {
                // Three of these branches pass the fragment's skin value as the "skin" extra; the
                // activation branch passes no extras.
                vId == R.id.setMealTimes -> launchActivity(SetMealTimesActivity::class.java) { it.putExtra("skin", skin) }
                vId == R.id.setTargetBGRange -> launchActivity(SetTargetBGActivity::class.java) { it.putExtra("skin", skin) }
                vId == R.id.activationCode -> showActivationCodeSettings()
                vId == R.id.primeDetectionButton -> launchActivity(PrimeDetectionActivity::class.java) { it.putExtra("skin", skin) }
            }
        }
    }

    /**
     * With the default lambda, the intent carries no extras; the activity is started from this
     * fragment.
     */
    fun launchActivity(clazz: Class<out Activity>, applyExtras: (Intent) -> Unit = {}) {
        val intent = Intent(activity, clazz)
        applyExtras(intent)
        startActivity(intent)
    }

    fun showActivationCodeSettings() {
        // The activation screen is started from MainActivity.instance rather than from this
        // fragment, so the result for REQUEST_ACTIVATION_CODE is delivered to that activity's
        // onActivityResult.
        val instance = MainActivity.instance
        instance.startActivityForResult(Intent(instance, ActivationActivity::class.java), IntentConstants.REQUEST_ACTIVATION_CODE)
    }
}
