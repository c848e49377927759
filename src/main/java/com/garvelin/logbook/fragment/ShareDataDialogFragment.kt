/*
 * Shows a consent dialog that the user cannot cancel. Its text and buttons depend on a consent
 * source, which newInstance sets and onSaveInstanceState keeps across recreation. onCreateView
 * restores a lost source, inflates the layout, adapts it to the source, and wires two arrow icons
 * that swap between a short and a long text panel. For the LIFESCAN source, agree and disagree
 * record the answer through ConsentsManager and then broadcast an action that starts a sync. For
 * every other source, both buttons only dismiss the dialog.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.util.Logging

class ShareDataDialogFragment(): DialogFragment() {
    private lateinit var title: GarvelinTextView
    private lateinit var shortLL: LinearLayout
    private lateinit var longLL: LinearLayout
    private lateinit var shortText: GarvelinTextView
    private lateinit var textViewAgree: GarvelinTextView
    private lateinit var textViewDisagree: GarvelinTextView
    private lateinit var imageSlideDown: ImageView
    private lateinit var imageSlideUp: ImageView
    /**
     * Null until newInstance sets it or onCreateView restores it. A null or unmatched source
     * leaves the inflated layout unchanged, and both buttons then only dismiss.
     */
    private var source: MainActivity.ConsentSource? = null

    companion object {
        private val logger = Logging.getLoggerForThisClass()
        
        @JvmStatic
        fun newInstance(source: MainActivity.ConsentSource?): ShareDataDialogFragment {
            val dialog = ShareDataDialogFragment()
            dialog.setConsentSource(source)
            return dialog
        }
    }

    fun setConsentSource(source: MainActivity.ConsentSource?) {
        this.source = source
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in onCreateView.
        outState.putSerializable("consent_source", source)
    }

    private fun goToSync() {
        // The intent carries only the action string, so whatever receiver is registered for that
        // action handles the sync. A detached fragment has a null activity, and then nothing is
        // sent.
        val intent = Intent().apply {
            action = "garvelin_action_start_sync"
        }
        activity?.sendBroadcast(intent)

    }

    private fun setInsuletSharePreference(shouldShare: Boolean) {
        ConsentsManager.consentTo(GKConsent.AgreementType.INSULET, shouldShare)
    }

    private fun setVerioSharePreference(shouldShare: Boolean) {
        ConsentsManager.consentTo(GKConsent.AgreementType.VERIO, shouldShare)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A recreated fragment comes from the no-argument constructor with a null source, so the
        // source is read back from the bundle. The as? cast gives null for a missing or wrongly
        // typed value.
        if (source == null && savedInstanceState != null) {
            source = savedInstanceState.getSerializable("consent_source") as? MainActivity.ConsentSource
        }
        // The title feature is requested here because it has to happen before the dialog's content
        // view is set.
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(false)
        val view = inflater.inflate(R.layout.fragment_share_data_dialog, container, false)
        // Together with setCanceledOnTouchOutside(false), this blocks back-press and outside-touch
        // dismissal. The dialog then closes only through its buttons.
        isCancelable = false

        title = view.findViewById(R.id.title)
        shortLL = view.findViewById(R.id.short_linear_layout)
        shortText = view.findViewById(R.id.verio_short_text)
        longLL = view.findViewById(R.id.long_linear_layout)
        imageSlideDown = view.findViewById(R.id.image_slide_down)
        imageSlideUp = view.findViewById(R.id.image_slide_up)
        textViewAgree = view.findViewById(R.id.textview_agree)
        textViewDisagree = view.findViewById(R.id.textview_disagree)

        // LIFESCAN shows the expand arrow. INSULET swaps in its own title and text, relabels agree
        // as OK and hides disagree, leaving a single way out.
        if (source == MainActivity.ConsentSource.LIFESCAN) {
            imageSlideDown.visibility = View.VISIBLE
        } else if (source == MainActivity.ConsentSource.INSULET) {
            title.setText(R.string.share_data_with_insulet)
            shortText.setText(R.string.insulet_consent_text)
            textViewAgree.setText(R.string.ok)
            textViewDisagree.visibility = View.GONE
        }

        // The two arrows toggle the short and long panels in opposite directions, so each tap
        // leaves one of them visible.
        imageSlideDown.setOnClickListener {
            shortLL.visibility = View.GONE
            longLL.visibility = View.VISIBLE
        }

        imageSlideUp.setOnClickListener {
            shortLL.visibility = View.VISIBLE
            longLL.visibility = View.GONE
        }

        textViewAgree.setOnClickListener {
            // For this source the choice is stored before the sync broadcast is sent.
            if (source == MainActivity.ConsentSource.LIFESCAN) {
                setVerioSharePreference(true)
                goToSync()
            }
            dismiss()
        }

        textViewDisagree.setOnClickListener {
            if (source == MainActivity.ConsentSource.LIFESCAN) {
                setVerioSharePreference(false)
                goToSync()
            }
            dismiss()
        }
        return view
    }
}
