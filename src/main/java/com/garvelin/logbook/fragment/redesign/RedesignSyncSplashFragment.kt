/*
 * Shows the redesigned sync splash screen by reusing SyncSplashFragment and overriding its hooks
 * for the layout, the empty state, the extra views and the adapter. onViewCreated calls the base
 * first and then binds the four lateinit views. The overrides below read those fields, so they
 * only work once binding has run. The add-device button starts an add-new-devices flow through
 * FlowCoordinator.
 */
package com.garvelin.logbook.fragment.redesign

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.redesign.RedesignSyncDeviceScreenAdapter
import com.garvelin.logbook.flows.addNewDevicesFlow
import com.garvelin.logbook.fragment.SyncSplashFragment
import com.garvelin.util.StringUtility
import flavor.DeferredAction
import flow.FlowCoordinator
import net.belnozo.easyflows.FlowActivity

class RedesignSyncSplashFragment: SyncSplashFragment() {

    private lateinit var addNewDeviceButton: GarvelinButton
    private lateinit var needHelpText: GarvelinTextView
    private lateinit var syncDeviceList: ListView
    private lateinit var emptyImageRedesign: ImageView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_redesign_sync_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addNewDeviceButton = view.findViewById(R.id.addNewDeviceButton)
        needHelpText = view.findViewById(R.id.needHelpText)
        syncDeviceList = view.findViewById(R.id.syncDeviceList)
        emptyImageRedesign = view.findViewById(R.id.emptyImageRedesign)

        addNewDeviceButton.setOnClickListener {
            // The host activity must be a FlowActivity or this cast throws; the flow is built with
            // the inherited skin and started for a result under request code 22.
            val flow = (requireActivity() as FlowActivity).addNewDevicesFlow(skin)
            FlowCoordinator.startForResult(flow, requireActivity(), 22)
        }
    }

    override fun setUpEmptyScreen(){
        // Once this is set, the ListView shows this image in place of the list whenever its
        // adapter has no items.
        syncDeviceList.emptyView = emptyImageRedesign
    }

    override fun setUpViews() {
        super.setUpViews()
        DeferredAction.defer {
            needHelpText.visibility = View.VISIBLE
            // Link markup in the string resource becomes clickable spans, the underline is then
            // stripped, and LinkMovementMethod is set so taps on those links are handled.
            needHelpText.text = HtmlCompat.fromHtml(getString(R.string.need_help_with_link), HtmlCompat.FROM_HTML_MODE_LEGACY)
            StringUtility.stripTextViewOfUnderline(needHelpText)
            needHelpText.movementMethod = LinkMovementMethod.getInstance()
            needHelpText
        }
    }

    override fun initializeAndSetAdapter(view: ListView){
        // Stores the new adapter in the inherited adapter field before attaching it, built over
        // the view model's current device list and the inherited action handler.
        adapter = RedesignSyncDeviceScreenAdapter(requireContext(),viewModel.getDeviceList(),syncScreenAdapterActionHandler)
        view.adapter = adapter
    }

}
