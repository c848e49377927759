/*
 * Shows a flipper of adherence cards that a view model drives. The activity observes three streams
 * (actions, card views and count text) and turns each action into a UI step: opening a dialog,
 * advancing the flipper or finishing. A static instance reference is set in onCreate and cleared
 * in finish. That reference is what gets passed to the view model on every refresh. Back presses
 * are swallowed, so the screen closes only through a finish action or a dialog button.
 */
package com.garvelin.logbook.activity.reminders

import android.content.Intent
import android.os.Bundle
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.CroUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.model.activity.reminders.AdherenceCardsActivityAction
import com.garvelin.logbook.ui.dialog.IsiPiDialogFragment
import com.garvelin.logbook.viewmodel.reminders.AdherenceCardsActivityViewModel
import com.garvelin.mids.core.MidsManager
import org.koin.androidx.viewmodel.ext.android.viewModel

class AdherenceCardsActivity : LogbookBaseActivity() {
    private val viewModel: AdherenceCardsActivityViewModel by viewModel()
    private lateinit var lblCount: GarvelinTextView
    private lateinit var vfpAdherenceCards: ViewFlipper

    /**
     * Holds the live activity from onCreate until finish and is null outside that span.
     */
    companion object {
        @JvmField
        var instance: AdherenceCardsActivity? = null
    }

    override fun finish() {
        // Clearing the reference before super.finish stops it from pointing at an activity that is
        // already closing.
        instance = null
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adherence_cards)
        lblCount = findViewById(R.id.lblCount)
        vfpAdherenceCards = findViewById(R.id.vfpAdherenceCards)
        setOrientation(1)

        supportActionBar?.hide()

        instance = this
        viewModel.action.observe(this) {
            // Each emitted value is cast to AdherenceCardsActivityAction, so the stream must carry
            // only those; a subtype with no branch falls to the no-op.
            when (val adherenceCardsActivityAction = it as AdherenceCardsActivityAction) {
                is AdherenceCardsActivityAction.DisplayPiPage -> displayPiPage(adherenceCardsActivityAction.title)
                is AdherenceCardsActivityAction.HideKeyboard -> hideKeyboard()
                is AdherenceCardsActivityAction.SetQuantityError -> showQuantityErrorDialog()
                is AdherenceCardsActivityAction.MidsOutsideSafeDose -> showOutsideSafeDoseDialog(adherenceCardsActivityAction.mids, adherenceCardsActivityAction.quantity)
                is AdherenceCardsActivityAction.PromptForTesting -> promptForTesting()
                is AdherenceCardsActivityAction.ShowNext -> vfpAdherenceCards.showNext()
                is AdherenceCardsActivityAction.FinishAdherenceCardsActivity -> finish()
                else -> {} // No-op.
            }
        }
        viewModel.cardViews.observe(this) {
            // Each emission rebuilds the cards from scratch, so the flipper never keeps cards from
            // an earlier list.
            vfpAdherenceCards.removeAllViews()
            for (view in it) {
                vfpAdherenceCards.addView(view)
            }
        }
        viewModel.countText.observe(this) {
            lblCount.text = it
        }
        // The instance was just set to this, so the view model gets the current activity together
        // with the launch extras.
        viewModel.refresh(instance, intent.extras)
    }

    override fun onBackPressed() {
        // Prevent going back.
    }

    /**
     * Lets a caller that holds the instance reload the cards with a new bundle without recreating
     * the activity.
     */
    fun refresh(bundle: Bundle) {
        viewModel.refresh(instance, bundle)
    }

    private fun displayPiPage(medicationName: String) {
        val transaction = supportFragmentManager.beginTransaction()
        // A sync-finished dialog still showing is dismissed first, so the PI dialog is not stacked
        // on top of it.
        val syncFinishedDialog = supportFragmentManager.findFragmentByTag("syncfinisheddialog")
        syncFinishedDialog?.let {
            (syncFinishedDialog as DialogFragment).dismiss()
        }

        transaction.addToBackStack(null)

        val isiPiDialogFragment = IsiPiDialogFragment.newInstance(medicationName, "medication")

        // Closing the PI dialog only dismisses it and leaves the current card in place.
        isiPiDialogFragment.setListener {
            isiPiDialogFragment.dismiss()
        }
        transaction.add(isiPiDialogFragment, "isiPiDialogFragment")
        try {
            // This commit is allowed even after the state has been saved, and any exception is
            // printed instead of crashing the screen.
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun promptForTesting() {
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.sync_your_meter)
                .setMessage(R.string.do_you_want_to_sync)
                .setPositiveButton(R.string.yes) { _, _ ->
                    EventLogging.putOneShotParameterOnce(EventLoggingConstants.EventProperty.SOURCE, "Adherence Card")
                    // In blinded mode the sync screen is skipped, but the activity still finishes.
                    if (!CroUtil.isBlindedMode(this)) {
                        startActivity(Intent(this, SyncSplashActivity::class.java))
                    }
                    finish()
                }
                .setNegativeButton(R.string.no) { _, _ -> finish() }
                .create()
        // The user must choose yes or no, and both choices finish the activity.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun showOutsideSafeDoseDialog(mids: MidsManager, quantity: Float) {
        // The message comes from the mids manager for the given quantity; pressing OK moves to the
        // next card through the view model.
        AlertDialog.Builder(this)
            .setMessage(mids.doseOutsideRangeMessage(quantity.toDouble()))
            .setPositiveButton(R.string.ok) { _, _ ->
                viewModel.nextCard()
            }
            .show()
    }

    private fun showQuantityErrorDialog() {
        // With a null listener, OK only closes the dialog and leaves the current card open for the
        // quantity to be entered.
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.please_set_quantity)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
