/*
 * Inflates the onboarding screen that asks about sharing anonymous data and formats its first text
 * line. The optional listener receives the new view before anything else is set up, so a host can
 * adjust the layout first, for example by calling removeTopPadding, which zeroes only the top
 * padding of the root layout.
 */
package com.garvelin.mids.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.util.StringUtility

class ShareDataFragment : GarvelinBaseFragment() {

    private lateinit var firstPartOfText: GarvelinTextView

    var viewInflatedListener: OnViewInflatedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mids_onboarding_share_data, container, false).apply {
            // The listener only fires if it was assigned before onCreateView runs; it is called on
            // every inflation.
            viewInflatedListener?.onViewInflated(this)

            firstPartOfText = findViewById(R.id.firstPartOfText)
            firstPartOfText.text = StringUtility.makeSectionOfTextBold(getString(R.string.may_garvelin_share_anonymous_data), getString(R.string.anonymous))
        }
    }

    fun removeTopPadding(view: View) {
        val root = view.findViewById<LinearLayout>(R.id.rootLayout)
        // Left, right and bottom padding are read back from the view and reapplied unchanged, so
        // only the top inset is dropped.
        root.setPadding(root.paddingLeft, 0, root.paddingRight, root.paddingBottom)
    }

    interface OnViewInflatedListener {
        fun onViewInflated(view: View)
    }
}
