/*
 * Dialog that shows one chip for each device type allowed for a sync device type, and reports the
 * chosen type, or a cancel, to a listener before dismissing. The two-argument constructor stores
 * the listener and puts the sync type into the arguments. onCreate dismisses any instance that has
 * no listener, and onCreateView builds the chips.
 */
package com.garvelin.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.garvelin.library.R
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.library.utilities.SelectedDeviceTypeUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class SelectDeviceTypeDialog() : DialogFragment() {

    /**
     * Null in a dialog the fragment manager recreates, because a listener cannot be kept; such a
     * dialog dismisses itself in onCreate.
     */
    private var listener: SelectDeviceTypeListener? = null

    /**
     * Kept in the arguments, so a recreated dialog still reads it.
     */
    private val syncDeviceType: SyncDeviceType
        get() = requireArguments().getSerializable("sync_device_type") as SyncDeviceType

    constructor(listener: SelectDeviceTypeListener, syncDeviceType: SyncDeviceType) : this() {
        this.listener = listener
        // This key must match the one the syncDeviceType getter reads.
        arguments = Bundle().apply { putSerializable("sync_device_type", syncDeviceType) }
    }

    /**
     * Assigned in onCreateView before any chip is added. Calling addChip earlier would throw.
     */
    private lateinit var chipGroup: ChipGroup

    private fun addChip(name: String, inflater: LayoutInflater) {
        // Inflated without attaching, so the chip gets chipGroup's layout params and is added
        // explicitly below.
        with(
            inflater.inflate(
                R.layout.dialog_select_device_type_button,
                chipGroup,
                false
            ) as Chip
        ) {
            text = name
            // The chip label is the enum constant's name, so valueOf maps it back to the same
            // constant. Showing any other text would break this lookup.
            setOnClickListener { selectType(SelectedDeviceType.valueOf(name)) }
            chipGroup.addView(this)
        }
    }

    private fun selectType(type: SelectedDeviceType) {
        listener?.onTypeSelected(type)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_select_device_type, container, false)
        // Cancel notifies the listener and then dismisses. Without a listener, it only dismisses.
        with(rootView.findViewById<AppCompatButton>(R.id.cancel)) {
            setOnClickListener {
                listener?.cancel()
                dismiss()
            }
        }
        chipGroup = rootView.findViewById(R.id.chipGroup)
        // Chips appear in the order that getTypesForDevice returns them.
        SelectedDeviceTypeUtil.getTypesForDevice(syncDeviceType).forEach { deviceType ->
            addChip(deviceType.name, inflater)
        }

        return rootView
    }
}
