/*
 * Runs a paged device-setup flow. When the view model reports that devices are loaded, the
 * activity builds fragments from the intent extras, adds them all to one container and shows only
 * the one at pageIndex. nextPage and previousPage move that index. Stepping past the last page
 * hands the pages to the view model for meter selection, logs completion and proceeds the flow
 * coordinator. Stepping before the first page finishes the activity. The checklist properties and
 * the result intent and bundle are read through the view model, which setUp has configured from
 * the launching intent.
 */
package com.garvelin.logbook.activity.sync

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.flows.DeviceListChecklist
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.sync.DeviceListActivityViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class DeviceListActivity : LogbookBaseActivity(), DeviceListChecklist {

    private val viewModel: DeviceListActivityViewModel by viewModel()

    private var pages: Array<Fragment> = emptyArray()
    /**
     * -1 means no page is shown yet, so the first nextPage call moves to index 0.
     */
    private var pageIndex = -1
    private lateinit var titleTextView: GarvelinTextView

    override fun getSkinnableChildren(): List<View> = listOf(findViewById<View>(R.id.toolbar))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        initViews()
        // Each emission rebuilds the pages and advances one step. While the activity is finishing,
        // this is skipped so no fragment transactions run during teardown.
        viewModel.updateDevices.observe(this, { action ->
            if (isFinishing) return@observe
            setupPages()
            nextPage()
        })
        viewModel.setUp(intent)
        viewModel.resetUsbCRequired()
        viewModel.loadDeviceList()
        readAndApplySkin()
        if (isRedesign) {
            setUpToolbarTitle(R.string.device_setup, null, true, false)
        } else {
            setUpToolbarTitle(R.string.empty)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume clears the manual insulin entry flag, so a value a page sets only lasts
        // until the activity next resumes.
        setProceedWithInsulinRoutine(false)
    }

    private fun initViews() {
        titleTextView = findViewById<View>(R.id.toolbar).findViewById(R.id.toolbar_title)
    }

    private fun addPage(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment).apply {
                // Pages are added while pageIndex is still -1 or 0, as during the first setupPages
                // call, so they go on without a back stack entry.
                if (pageIndex > 0) {
                    addToBackStack(null)
                }
            }.commit()
    }

    override fun onBackPressed() {
        // Back presses only step the page index and do not pop the fragment back stack.
        previousPage()
    }

    private fun previousPage() {
        // Example: from index 0 the decrement gives -1, so the activity finishes instead of
        // updating a page.
        --pageIndex
        if (pageIndex < 0) {
            finish()
        } else {
            updateToolbar(pageIndex)
            updateFragments()
        }
    }

    fun setHasSentSupportMessage(value: Boolean) {
        viewModel.hasSentSupportNewDeviceMessage = value
    }

    override val hasSentSupportNewDeviceMessage: Boolean get() =
        viewModel.hasSentSupportNewDeviceMessage

    private fun setupPages() {
        val skin = intent.getSerializableExtra("skin") as? Skin
        val goalSyncType =
            intent.getSerializableExtra("goalSyncType") as? GKGoal.GoalSyncType
        val goalType =
            intent.getSerializableExtra("goalType") as? GKGoal.GoalType
        val isOnboardingFlow = intent.getBooleanExtra("isOnboardingFlow", false)
        pages = viewModel.getPages(
            skin,
            goalSyncType,
            goalType,
            isOnboardingFlow
        ).toTypedArray()
        // Pages the fragment manager restored after a recreation are replaced by the new ones.
        supportFragmentManager.beginTransaction().apply {
            // Only fragments in fragment_container are removed, and this happens before the new
            // pages are added, so stale and fresh pages never sit together.
            supportFragmentManager.fragments.filter { it.id == R.id.fragment_container }.forEach { remove(it) }
        }.commit()
        // Every page is added up front. updateFragments then hides all but the current one.
        for (page in pages) {
            addPage(page)
        }
    }

    fun nextPage() {
        ++pageIndex
        // Example: with 3 pages, a call at index 2 makes 3, which is set back to 2 before the
        // hand-off, so a later previousPage returns to index 1.
        if (pageIndex >= pages.size) {
            pageIndex = pages.size - 1
            // The spread copies the pages into the Array<Fragment?> shape the view model takes.
            viewModel.selectMeters(arrayOf<Fragment?>(*pages), intent)
            viewModel.logEnrollmentCompleted()
            FlowCoordinator.proceed(this)
        } else {
            updateFragments()
            updateToolbar(pageIndex)
        }
    }

    /**
     * Each page gets its own transaction that either shows or hides it, leaving only the page at
     * pageIndex visible.
     */
    private fun updateFragments() {
        for (i in pages.indices) {
            supportFragmentManager.beginTransaction().apply {
                if (i == pageIndex) {
                    show(pages[i])
                } else {
                    hide(pages[i])
                }
            }.commit()
        }
    }

    private fun updateToolbar(pageIndex: Int) {
        titleTextView.text = viewModel.getToolbarTitle(pages[pageIndex])
    }

    override val isOnlyUploaderDevices: Boolean get() {
        return viewModel.isOnlyUploaderDevices
    }

    override val isOnlyV3CloudConnectionDevices: Boolean get() {
        return viewModel.isOnlyV3CloudConnectionDevices
    }

    override val isWelcomeKitEligible: Boolean get() {
        return viewModel.isWelcomeKitEligible
    }

    override val isNoHardwareRequired: Boolean get() {
        return viewModel.isNoHardwareRequired
    }

    override val isCableRequired: Boolean get() {
        return viewModel.isCableRequired
    }

    /**
     * Recomputed on each read from the current pages and the launching intent.
     */
    val resultIntent: Intent
        get() = viewModel.getResultIntent(arrayOf<Fragment?>(*pages), intent)

    val selectedDevicesBundle: Bundle
        get() = viewModel.getSelectedDevicesBundle(arrayOf<Fragment?>(*pages), intent)


    // ----- Insulin Support -----//

    val isSignUpFlow: Boolean
        get() = viewModel.isSignUpFlow

    val shouldProceedWithManualInsulinEntering: Boolean
        get() = viewModel.proceedWithManualInsulinEntering

    fun setProceedWithInsulinRoutine(value: Boolean) {
        viewModel.proceedWithManualInsulinEntering = value
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        (skin as? GarvelinSkin)?.let {
            val menuId = it.menuId
            menuInflater.inflate(menuId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    companion object {

        /**
         * Each known type string sets one boolean flag, and unknown strings add nothing. first()
         * throws on an empty list, so at least one type is required. Example: listOf("cgm",
         * "meter") sets cgms and meters to true and firstDevice to "cgm".
         */
        @JvmStatic
        fun getDeviceTypeBundle(
            devicesTypes: List<String>,
            isOnboarding: Boolean = false,
            isHostMode: Boolean
        ): Bundle {
            val bundle = Bundle()
            devicesTypes.forEach {
                when (it) {
                    "pump" -> bundle.putBoolean("pumps", true)
                    "cgm" -> bundle.putBoolean("cgms", true)
                    "meter" -> bundle.putBoolean("meters", true)
                    "insulin_pen" ->
                        bundle.putBoolean("insulinPens", true)
                    "fitness_and_health" ->
                        bundle.putBoolean("fitnessDevices", true)
                }
            }
            bundle.putString("firstDevice", devicesTypes.first())

            if (isOnboarding) {
                bundle.putBoolean("reactSignUp", true)
            }

            if (isHostMode) {
                bundle.putBoolean("syncSplashHostMode", true)
            }

            return bundle
        }

        @JvmStatic
        fun getDeviceTypeBundle(
            devicesType: String,
            isOnboarding: Boolean = false,
            isHostMode: Boolean = false
        ): Bundle {
            // The single type becomes a one-element list, so it is also stored as firstDevice.
            return getDeviceTypeBundle(listOf(devicesType), isOnboarding, isHostMode)
        }

    }
}
