/*
 * Shows a full-screen dialog with a fixed list of seven insulins as single-choice radio rows, and
 * reports the choice to a NovoInsulinDialogListener. The activity, listener and initial selection
 * arrive only through the secondary constructor. onCreateView builds the list through
 * InsulinAdapter, which keeps the selected index and enables the done button on any selection.
 * Close, help and done each dismiss the dialog and then notify the listener. show commits the
 * fragment transaction allowing state loss and drops the IllegalStateException if the commit
 * fails.
 */
package com.garvelin.logbook.fragment.novo

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.models.NovoInsulin
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class NovoInsulinDialog() : DialogFragment() {

    /**
     * Null in a dialog the fragment manager recreates, because the activity and listener cannot be
     * kept; such a dialog dismisses itself in onCreate.
     */
    private var baseActivity: GarvelinBaseActivity? = null
    private var listener: NovoInsulinDialogListener? = null
    private var selectedInsulin: NovoInsulin? = null

    /**
     * The only way to supply the activity, listener and preselected insulin; the no-arg
     * constructor leaves all three null.
     */
    constructor(
        baseActivity: GarvelinBaseActivity,
        listener: NovoInsulinDialogListener,
        selectedInsulin: NovoInsulin?
    ) : this() {
        this.baseActivity = baseActivity
        this.listener = listener
        this.selectedInsulin = selectedInsulin
    }

    interface NovoInsulinDialogListener {
        fun onCloseClicked()
        fun onInsulinSelected(insulin: NovoInsulin)
        fun onShowHelpClicked()
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var doneButton: Button

    /**
     * Reads the adapter, so it is valid only after onCreateView; with nothing selected the index
     * is -1 and the list lookup throws, so check isNovoInsulinSelected first.
     */
    val selectedNovoInsulin: NovoInsulin
        get() {
            val adapter = recyclerView.adapter as InsulinAdapter
            return adapter.selectedInsulin
        }

    fun isNovoInsulinSelected(): Boolean {
        val adapter = recyclerView.adapter as InsulinAdapter
        return adapter.isInsulinSelected()
    }

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: GarvelinTextView = view.findViewById(R.id.lblTitle)
        val radioButton: RadioButton = view.findViewById(R.id.rdbCheck)

        /**
         * The subtitle is hidden in this list, and a tap anywhere on the row is forwarded to the
         * radio button, so the whole row selects.
         */
        init {
            view.findViewById<View>(R.id.lblSubtitle).run {
                visibility = View.GONE
            }

            view.setOnClickListener {
                radioButton.performClick()
            }
        }
    }

    private inner class InsulinAdapter : RecyclerView.Adapter<ViewHolder>() {

        private val inflater = LayoutInflater.from(requireContext())
        /**
         * -1 means no selection; otherwise it is a position in insulins.
         */
        private var selectedIndex = -1

        override fun getItemCount(): Int = insulins.size

        val selectedInsulin: NovoInsulin
            get() = insulins[selectedIndex]

        fun isInsulinSelected(): Boolean {
            return selectedIndex != -1
        }

        /**
         * Nothing here disables the button again, and no path resets the index to -1, so once
         * enabled it stays enabled. Rebinding every row unchecks the previously chosen radio
         * button, which keeps the choice single.
         */
        fun onSelectedInsulinChanged() {
            doneButton.isEnabled = true
            notifyDataSetChanged()
        }

        fun setSelectedInsulin(selectedInsulin: NovoInsulin) {
            // indexOf relies on NovoInsulin equality; an insulin not in the list leaves the
            // selection and the button untouched.
            val index = insulins.indexOf(selectedInsulin)

            if (index != -1) {
                selectedIndex = index
                onSelectedInsulinChanged()
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            holder.label.setText(getString(insulins[i].resId))
            // The checked state is recomputed from selectedIndex on every bind because row views
            // are recycled.
            holder.radioButton.isChecked = selectedIndex == i

            // The listener is replaced on each bind so a recycled row reports the position it
            // currently shows.
            holder.radioButton.setOnClickListener {
                selectedIndex = i
                onSelectedInsulinChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.list_item_text_radio_button, parent, false)
            return ViewHolder(view)
        }
    }

    /**
     * Its order is the display order, and the adapter reads it by index; the identifiers are the
     * file-level constants below.
     */
    private val insulins = listOf(
        NovoInsulin(GUID_FIASP, R.string.novopen_insulin_fiasp),
        NovoInsulin(GUID_NOVORAPID, R.string.novopen_insulin_novorapid),
        NovoInsulin(GUID_ACTRAPID, R.string.novopen_insulin_actrapid),
        NovoInsulin(GUID_NOVOMIX_30,
            R.string.novopen_insulin_novomix_30
        ),
        NovoInsulin(GUID_INSULATARD,
            R.string.novopen_insulin_insulatard
        ),
        NovoInsulin(GUID_LEVEMIR,
            R.string.novopen_insulin_levemir
        ),
        NovoInsulin(
            GUID_TRESIBA,
            R.string.novopen_insulin_tresiba
        ))

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Garvelin)
        // Back and outside taps cannot close the dialog; only the close, help and done controls
        // do.
        isCancelable = false
        // A dialog recreated by the fragment manager has no listener, so it closes itself at once.
        if (listener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A plain Dialog using the theme set in onCreate; its content comes from onCreateView.
        return Dialog(context!!, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_insulin_selection, container, false)
        initViews(view, selectedInsulin)
        return view
    }

    private fun initViews(view: View, insulin: NovoInsulin?) {
        view.findViewById<ImageButton>(R.id.close_button).run {
            // The dialog is dismissed before the listener is told, and the help handler below
            // follows the same order.
            setOnClickListener {
                dismiss()
                listener?.onCloseClicked()
            }
        }
        view.findViewById<GarvelinTextView>(R.id.novo_insulin_help).run {
            setOnClickListener {
                dismiss()
                listener?.onShowHelpClicked()
            }
        }
        doneButton = view.findViewById(R.id.done_button)

        recyclerView = view.findViewById(R.id.recyclerView)
        val adapter = InsulinAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // adapter.selectedInsulin needs a selection; the button becomes enabled through
        // onSelectedInsulinChanged when one is made.
        doneButton.setOnClickListener {
            listener?.onInsulinSelected(adapter.selectedInsulin)
            dismiss()
        }
        if (insulin != null) {
            // A matching insulin is checked and the done button is enabled before the user touches
            // anything.
            adapter.setSelectedInsulin(insulin)
        }
    }

    fun isShowing(): Boolean {
        // dialog is null before onCreateDialog runs and after the dialog is destroyed.
        return dialog != null && dialog!!.isShowing
    }

    override fun show(manager: FragmentManager, s: String?) {
        try {
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost of that addition not being restored.
            val transaction = manager.beginTransaction()
            transaction.add(this, s)
            transaction.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            // the dialog is simply not shown when the transaction can't be committed
        }
    }

    fun showDialog() {
        // Throws on an instance built with the no-arg constructor; the tag is the literal text
        // "javaClass".
        show(baseActivity!!.supportFragmentManager, "javaClass")
    }
}

/**
 * Identifiers passed to NovoInsulin for each list entry; the file uses two formats side by side.
 */
private const val GUID_FIASP = "33c0e118-052d-11e8-aba6-0ed1be8aa32c"
private const val GUID_NOVORAPID = "NOVO_NOVORAPID"
private const val GUID_ACTRAPID = "NOVO_ACTRAPID"
private const val GUID_NOVOMIX_30 = "NOVO_NOVOMIX30"
private const val GUID_INSULATARD = "NOVO_INSULATARD"
private const val GUID_LEVEMIR = "dff40f44-29e8-11e7-877f-f45c89a336f5"
private const val GUID_TRESIBA = "dff412dc-29e8-11e7-877f-f45c89a336f5"
