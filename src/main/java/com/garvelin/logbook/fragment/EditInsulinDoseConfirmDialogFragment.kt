/*
 * Shows a Compose confirmation dialog inside a DialogFragment before the user edits a pen's
 * insulin dose. showDialog puts the pen GUID and the device type's display-name resource id into
 * the argument bundle, and the fragment reads both lazily, so arguments must be attached before
 * the view is created. onViewCreated renders the screen into the layout's root view. Continuing
 * starts the dose-edit activity for that GUID and then dismisses the dialog.
 */
package com.garvelin.logbook.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.EditPenInsulinDoseActivity
import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * A dialog to confirm that the user wants to proceed to edit the pen insulin dose.
 */
@SuppressLint("RestrictedApi")
class EditInsulinDoseConfirmDialogFragment: DialogFragment(R.layout.fragment_edit_insulin_dose_confirm_dialog) {
    /**
     * requireNotNull throws if the GUID entry is absent, and requireArguments throws if no bundle
     * was attached.
     */
    private val penGuid: String by lazy {
        requireNotNull(requireArguments().getString(ARG_PEN_GUID))
    }

    /**
     * Wraps the stored string resource id as a text resource that the screen resolves when it
     * draws.
     */
    private val deviceName: GarvelinTextResource.AndroidText by lazy {
        gkTextOf(requireArguments().getInt(ARG_DEVICE_NAME_RESOURCE))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as ComposeView).apply {
            // Ties disposal of the composition to the fragment's view lifecycle, so it is torn
            // down together with the dialog's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                GarvelinTheme {
                    EditInsulinDoseConfirmDialogScreen(
                        onDismiss = { dismiss() },
                        onContinue = {
                            startActivity(EditPenInsulinDoseActivity.createIntent(context, penGuid))
                            dismissAllowingStateLoss()
                        },
                        deviceName = deviceName
                    )
                }
            }
        }
    }

    companion object {
        private val TAG = EditInsulinDoseConfirmDialogFragment::class.java.simpleName
        const val ARG_PEN_GUID = "ARG_PEN_GUID"
        const val ARG_DEVICE_NAME_RESOURCE = "ARG_DEVICE_NAME_RESOURCE"

        /**
         * Displays the confirmation dialog, reusing an instance found by [TAG] if there is one.
         */
        fun showDialog(fragmentManager: FragmentManager,
                       syncDeviceType: SyncDeviceType,
                       penGuid: String) {

            val deviceNameResource = syncDeviceType.displayNameResourceId

            // Looks up a dialog already registered under the same tag, so repeated calls don't
            // stack dialogs.
            val dialogFragment = fragmentManager.findFragmentByTag(TAG) as? EditInsulinDoseConfirmDialogFragment

            if (dialogFragment == null) {
                EditInsulinDoseConfirmDialogFragment().apply {
                    arguments = bundleOf(
                        ARG_DEVICE_NAME_RESOURCE to deviceNameResource,
                        ARG_PEN_GUID to penGuid
                    )
                }.show(fragmentManager, TAG)
            } else if (!dialogFragment.isAdded) {
                // A found but detached instance is shown again with its original arguments; the
                // penGuid and syncDeviceType passed to this call are ignored, and an instance that
                // is already added is left as it is.
                dialogFragment.show(fragmentManager, TAG)
            }
        }
    }
}
