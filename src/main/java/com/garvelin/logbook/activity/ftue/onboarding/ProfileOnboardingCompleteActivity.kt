/*
 * Shows the final profile onboarding screen, whose Done button closes out the step. onCreate loads
 * the layout, hands the intent to the view model and sets the toolbar title. The Done button's
 * handler calls the view model's onClickDone and then advances the flow through FlowCoordinator.
 * Menu inflation and item handling follow the same pattern as the other onboarding screens.
 */
package com.garvelin.logbook.activity.ftue.onboarding

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.onboarding.ProfileOnboardingCompleteActivityViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.ui.views.BottomButtonsWrapper
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProfileOnboardingCompleteActivity : LogbookBaseActivity() {

    /**
     * Assigned in onCreate right after setContentView; it is used afterwards to set the button
     * text and click handler.
     */
    private lateinit var btnDone: BottomButtonsWrapper

    private val viewModel: ProfileOnboardingCompleteActivityViewModel by viewModel()

    /**
     * Looks up the toolbar and Done views by id, so it only finds them after setContentView has
     * run in onCreate.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf<ViewGroup>(
            findViewById(R.id.toolbar),
            findViewById(R.id.btnDone)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_profile_complete)
        btnDone = findViewById(R.id.btnDone)

        // The intent is handed over before any click can reach onClickDone.
        viewModel.setUp(intent)
        setUpToolbarTitle(R.string.complete_profile, isRedesign = isRedesign)
        btnDone.setButtonText(getString(R.string.done))
        btnDone.setOnClickListener {
            // onClickDone runs before FlowCoordinator.proceed(this) advances the flow.
            viewModel.onClickDone()
            FlowCoordinator.proceed(this)
        }
    }

    /**
     * Only a GarvelinSkin supplies a menu resource; other skins get just the superclass menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (skin is GarvelinSkin) {
            menuInflater.inflate((skin as GarvelinSkin).menuId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * All menu item handling is delegated to the base activity's redesign handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }
}
