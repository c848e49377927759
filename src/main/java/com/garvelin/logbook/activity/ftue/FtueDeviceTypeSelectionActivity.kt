/*
 * An onboarding screen where the user picks which kinds of devices they use (meter, fitness, pump,
 * insulin pen, CGM) or says they have none. onCreate binds the rows, applies the skin, hands the
 * launching intent to the view model, then wires the listeners and observes two view model flows:
 * one sets which device rows are visible, the other shows or dismisses a loading dialog. One
 * shared check listener keeps "no devices" exclusive of the device rows and enables Next only when
 * some row is checked. Next logs the checked rows and passes control to FlowCoordinator.
 */
package com.garvelin.logbook.activity.ftue

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.asLiveData
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.ListItemTextCheckbox
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.flows.DeviceTypeSelectionChecklist
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.FtueDeviceTypeSelectionActivityViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class FtueDeviceTypeSelectionActivity : GarvelinBaseActivity(), DeviceTypeSelectionChecklist {
    /**
     * Reads only the five device rows, not noDevicesRow, so this is true both when "no devices" is
     * checked and when nothing is checked.
     */
    override val noDevicesSelected: Boolean
        get() = (!cgmRow.isChecked()
                && !pumpRow.isChecked()
                && !insulinPenRow.isChecked()
                && !fitnessRow.isChecked()
                && !bgmRow.isChecked())

    private var loadingDialog: ProgressDialog? = null
    private val viewModel: FtueDeviceTypeSelectionActivityViewModel by viewModel()

    private lateinit var btnNext: Button
    private lateinit var fitnessRow: ListItemTextCheckbox
    private lateinit var pumpRow: ListItemTextCheckbox
    private lateinit var insulinPenRow: ListItemTextCheckbox
    private lateinit var cgmRow: ListItemTextCheckbox
    private lateinit var noDevicesRow: ListItemTextCheckbox
    private lateinit var bgmRow: ListItemTextCheckbox

    /**
     * The exact negation of noDevicesSelected over the same five rows; the check listener uses it
     * to decide whether Next is enabled.
     */
    private val areDeviceTypesSelected: Boolean
        get (): Boolean {
            return (bgmRow.isChecked()
                    ||fitnessRow.isChecked()
                    ||pumpRow.isChecked()
                    ||insulinPenRow.isChecked()
                    ||cgmRow.isChecked())
        }

    /**
     * Built fresh on each access from the rows' current states, passed positionally in the order
     * bgm, fitness, pump, insulin pen, cgm, no devices, so reordering these arguments changes
     * which flag each state lands in.
     */
    private val checkedRows: CheckedRows
        get(): CheckedRows = CheckedRows(
            bgmRow.isChecked(),
            fitnessRow.isChecked(),
            pumpRow.isChecked(),
            insulinPenRow.isChecked(),
            cgmRow.isChecked(),
            noDevicesRow.isChecked()
        )

    override fun getSkinnableChildren(): MutableList<View> {
        return mutableListOf(
                findViewById<View>(R.id.toolbar)
        )
    }

    /**
     * Sets up the click handler of the next button
     */
    private fun setUpButtons() {
        // checkedRows is read when the button is clicked, and the choice is logged before
        // FlowCoordinator moves on.
        this.btnNext.setOnClickListener {
            viewModel.logBtnClicked(checkedRows)
            FlowCoordinator.proceed(this)
        }
    }

    private fun setupCheckBox() {
        // One listener instance serves all six rows, so the exclusivity logic runs on every row's
        // change.
        val clickedListener = CheckBoxClickedListener()
        // Fetched once and applied as the divider color of every row.
        val selectorTextColor = ContextCompat.getColor(
            this,
            R.color.surfaceBackgroundSecondary
        )
        bgmRow.setOnCheckedChangeListener(clickedListener)
        // The availability observer set up in onCreate later overrides the visibility of the five
        // device rows.
        bgmRow.setVisibility(View.VISIBLE)
        bgmRow.setDividerColor(selectorTextColor)
        fitnessRow.setOnCheckedChangeListener(clickedListener)
        fitnessRow.setVisibility(View.VISIBLE)
        fitnessRow.setDividerColor(selectorTextColor)
        pumpRow.setOnCheckedChangeListener(clickedListener)
        pumpRow.setVisibility(View.VISIBLE)
        pumpRow.setDividerColor(selectorTextColor)
        cgmRow.setOnCheckedChangeListener(clickedListener)
        cgmRow.setVisibility(View.VISIBLE)
        cgmRow.setDividerColor(selectorTextColor)
        insulinPenRow.setOnCheckedChangeListener(clickedListener)
        insulinPenRow.setDividerColor(selectorTextColor)
        noDevicesRow.setOnCheckedChangeListener(clickedListener)
        noDevicesRow.setDividerColor(selectorTextColor)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for this request code is handled; any other result leaves this screen
        // open.
        if (requestCode == LAUNCH_DEVICE_LIST && resultCode == RESULT_OK) {
            // Pass the result back
            setResult(RESULT_OK, viewModel.getResultIntent(this.intent))
            finish()
        }
    }

    /**
     * If only bgm and cgm are checked, those two flags are true in the snapshot, the view model
     * turns them into device list types, and those types go into the returned bundle.
     */
    fun getDeviceTypeBundle(isOnboarding: Boolean): Bundle =
        viewModel.getDeviceTypeBundle(viewModel.checkedRowsToDeviceListTypes(checkedRows), isOnboarding)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_type)

        btnNext = this.findViewById(R.id.btnNext)
        fitnessRow = this.findViewById(R.id.fitnessRow)
        pumpRow = this.findViewById(R.id.pumpRow)
        insulinPenRow = this.findViewById(R.id.insulinPenRow)
        cgmRow = this.findViewById(R.id.cgmRow)
        noDevicesRow = this.findViewById(R.id.noDevicesRow)
        bgmRow = this.findViewById(R.id.bgmRow)
        this.readAndApplySkin()
        setUpToolbarTitle(R.string.devices,null,this.isRedesign)

        viewModel.setUp(intent)

        setupCheckBox()
        setUpButtons()

        // A type whose key is missing or false is hidden; for a map of just "pump" to true, only
        // the pump row of the five stays visible. Hiding a row does not change whether it is
        // checked.
        viewModel.deviceTypesAvailable.asLiveData().observe(this) { typesAvailable: Map<String, Boolean> ->
            bgmRow.visibility = if (typesAvailable["meter"] == true) View.VISIBLE else View.GONE
            fitnessRow.visibility = if (typesAvailable["fitness_and_health"] == true) View.VISIBLE else View.GONE
            pumpRow.visibility = if (typesAvailable["pump"] == true) View.VISIBLE else View.GONE
            insulinPenRow.visibility = if (typesAvailable["insulin_pen"] == true) View.VISIBLE else View.GONE
            cgmRow.visibility = if (typesAvailable["cgm"] == true) View.VISIBLE else View.GONE
        }

        // Created once and non-cancelable, so the user cannot dismiss it while loading; only the
        // loading observer below shows or hides it.
        loadingDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        loadingDialog?.apply {
            isIndeterminate = true
            setMessage(context.getString(R.string.loading))
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        viewModel.loading.asLiveData().observe(this) { loading ->
            if (loading) {
                loadingDialog?.show()
            } else {
                loadingDialog?.dismiss()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // A menu is inflated only when the skin is a GarvelinSkin.
        val skin = skin as? GarvelinSkin
        skin?.let {
            menuInflater.inflate(it.menuId,menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed and dropped on destroy so the dialog is not left attached to a finished
        // activity.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's home button behaves like the back button.
                onBackPressed()
                true
            }
            R.id.closeButton -> {
                goToMainScreen(MainActivity::class.java)
                true
            }
            else -> false
        }
    }

    private inner class CheckBoxClickedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {

            // Any change to "no devices", check or uncheck, turns off every device row that is
            // checked. Toggle is called only on checked rows, so none is switched on.
            if (compoundButton == noDevicesRow.checkbox) {
                if (bgmRow.isChecked())
                    bgmRow.toggle()
                if (fitnessRow.isChecked())
                    fitnessRow.toggle()
                if (pumpRow.isChecked())
                    pumpRow.toggle()
                if (insulinPenRow.isChecked())
                    insulinPenRow.toggle()
                if (cgmRow.isChecked())
                    cgmRow.toggle()
            } else
            {
                // Checking or unchecking any device row turns "no devices" off.
                if (noDevicesRow.isChecked())
                    noDevicesRow.toggle()
            }

            // The row's checked state is set back to the value this event reported, and its
            // selected state is set to match.
            compoundButton.isChecked = isChecked
            compoundButton.isSelected = isChecked

            // Next is enabled if any device row or "no devices" is checked; with everything
            // unchecked it is disabled.
            btnNext.isEnabled = if (areDeviceTypesSelected) true else noDevicesRow.isChecked()
        }
    }

    companion object {
        /**
         * Request code that onActivityResult compares against to recognise the device list's
         * result.
         */
        private const val LAUNCH_DEVICE_LIST = 1
    }

}
