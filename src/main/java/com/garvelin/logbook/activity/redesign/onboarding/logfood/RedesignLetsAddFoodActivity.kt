/*
 * Shows an onboarding screen that asks for microphone access so food can be added by voice, and
 * moves the flow on through FlowCoordinator once access is granted or skipped. The primary button
 * picks one of three paths: proceed if permission is already held, open the app-settings prompt if
 * it was denied before, or request it. The secondary skip button's visibility follows the view
 * model's skipVoiceAddButtonVisibility flow. The view model's proceededAfterMicPermissionGranted
 * flag is shared by the permission callback and onResume, so that a single grant leads to one
 * proceed.
 */
package com.garvelin.logbook.activity.redesign.onboarding.logfood

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.asLiveData
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.viewmodel.redesign.LetsAddFoodActivityViewModel
import com.garvelin.ui.views.BottomButtonsWrapper
import com.garvelin.ui.views.isAtBottom
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class RedesignLetsAddFoodActivity : LogbookBaseActivity() {

    private lateinit var nsvContent: NestedScrollView
    private lateinit var bottomButtonsWrapper: BottomButtonsWrapper

    val viewModel: LetsAddFoodActivityViewModel by viewModel()

    /**
     * Reads the view model's flag, which the skip button sets to true and onResume clears.
     */
    val skipVoice: Boolean
        get() = viewModel.skipVoice

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is set up from the launching intent before any view or button handler can
        // read its state.
        viewModel.setUp(intent)
        setContentView(R.layout.activity_information_image_text)

        // Must run before readAndApplySkin, because getSkinnableChildren reads the lateinit
        // bottomButtonsWrapper and would throw if it were not yet assigned.
        setupViews()

        readAndApplySkin()

        // shouldShowRequestPermissionRationale is true after an earlier denial without "don't ask
        // again", so the skip option starts visible in that case.
        viewModel.onToggleShowSkipButton(shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
        viewModel.skipVoiceAddButtonVisibility.asLiveData().observe(this) {
            bottomButtonsWrapper.toggleButtonVisibility(BottomButtonsWrapper.ButtonType.SECONDARY, it)
        }
    }

    /**
     * Gives the toolbar and the bottom buttons to the base class skinning.
     */
    override fun getSkinnableChildren(): List<View> {
        val views = listOf(
            findViewById<ViewGroup>(R.id.toolbar),
            bottomButtonsWrapper
        )
        return views
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Closing and navigation items are handled by the shared base-class helper.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = onOptionsItemSelectedRedesign(item)

    private fun setupViews() {
        nsvContent = findViewById(R.id.nsvContent)
        bottomButtonsWrapper = findViewById<BottomButtonsWrapper>(R.id.bContinue).apply {
            registerParentNestedScrollViewListener(nsvContent)
            this.setButtonText(BottomButtonsWrapper.ButtonType.PRIMARY, getString(R.string.enable_microphone))
            this.setOnClickListener(BottomButtonsWrapper.ButtonType.PRIMARY) {
                viewModel.logEventAccessMicrophone()
                if (viewModel.hasMicrophonePermission) {
                    FlowCoordinator.proceed(this@RedesignLetsAddFoodActivity)
                } else if (viewModel.microphonePermissionDenied.value) {
                    PermissionsUtil.showMicAppSettings(
                        this@RedesignLetsAddFoodActivity,
                        R.string.garvelin_would_like_to_access_microphone,
                        R.string.microphone_permission_explanation,
                        R.string.ok,
                        R.string.dont_allow
                    ) {
                        viewModel.onToggleShowSkipButton(true)
                    }
                } else {
                    PermissionsUtil.checkMicrophonePermission(this@RedesignLetsAddFoodActivity)
                }
            }

            this.setButtonText(BottomButtonsWrapper.ButtonType.SECONDARY, getString(R.string.skip_voice_add))
            this.setOnClickListener(BottomButtonsWrapper.ButtonType.SECONDARY) {
                // The skip choice is stored before proceeding, so it is in place when the flow
                // moves on.
                viewModel.onSkipVoice(true)
                FlowCoordinator.proceed(this@RedesignLetsAddFoodActivity)
            }

            // Sets the shadow from the current scroll position. The listener registered above
            // keeps it updated after that.
            this.toggleShadowVisibility(nsvContent.isAtBottom())
        }

        findViewById<ImageView>(R.id.ivMainImage).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.enable_microphone))
        findViewById<TextView>(R.id.tvBody).apply {
            text = getString(R.string.how_to_add_food_explanation)
        }
        findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.lets_add_food_with_voice)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted. Only the first entry is
        // checked, and anything other than a grant counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Marked before proceeding because onResume runs after the dialog closes and would
            // otherwise proceed a second time.
            viewModel.proceededAfterMicPermissionGranted = true
            FlowCoordinator.proceed(this@RedesignLetsAddFoodActivity)
        } else {
            viewModel.onToggleAllowMicAccess(false)
            viewModel.onToggleShowSkipButton(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The skip choice is cleared each time the screen comes back, so it only holds for the
        // proceed made from the skip tap.
        viewModel.onSkipVoice(false)
        // Catches a grant made outside the dialog, such as in the app settings screen. The flag
        // keeps this to one proceed per grant.
        if (viewModel.hasMicrophonePermission && !viewModel.proceededAfterMicPermissionGranted) {
            viewModel.proceededAfterMicPermissionGranted = true
            FlowCoordinator.proceed(this)
        }
    }
}
