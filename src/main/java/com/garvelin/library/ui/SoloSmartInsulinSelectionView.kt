/*
 * Shows an explanatory text above a vertical list of pens, each row with an image, a label and a
 * radio button, and lets the user pick one. setSelectableInsulins replaces the adapter's list and
 * clears the choice. A tap on a row or its radio button stores that row's index, passes the chosen
 * pen to the listener from setChangedListener, and rebinds every row so only that row stays
 * checked. selectedInsulin reads the same stored index.
 */
package com.garvelin.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.R

class SoloSmartInsulinSelectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var text: GarvelinTextView
    private lateinit var recyclerView: RecyclerView

    private val adapter = InsulinAdapter()

    interface SoloSmartInsulinSelectedListener {
        fun selectedInsulin(pen: SelectableCompatiblePen)
    }

    private var insulinSelectedListener: SoloSmartInsulinSelectedListener? = null

    /**
     * Reads the adapter on each access. Callers must read it only after a row has been chosen;
     * until then, and after each setSelectableInsulins, the index is -1 and the lookup throws
     * IndexOutOfBoundsException.
     */
    val selectedInsulin: SelectableCompatiblePen get() = adapter.getSelectedInsulin()

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        // Passing true attaches the layout's views to this LinearLayout, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.solosmart_insulin_selection_view, this, true)

        text = findViewById(R.id.text)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Flag 0 is Html.FROM_HTML_MODE_LEGACY, so markup in the string resource shows as styled
        // text.
        text.text = Html.fromHtml(context.getString(R.string.select_insulin_solosmart_text), 0)

    }

    /**
     * The adapter is what calls the listener on each selection; a later call replaces the earlier
     * listener.
     */
    fun setChangedListener(l: SoloSmartInsulinSelectedListener) {
        this.insulinSelectedListener = l
        adapter.setInsulinListener(l)
    }

    fun setSelectableInsulins(selectableList: @JvmSuppressWildcards List<SelectableCompatiblePen>) {
        adapter.updateList(selectableList)
    }

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val illustration: AppCompatImageView = view.findViewById(R.id.illustration)
        val label: GarvelinTextView = view.findViewById(R.id.lblTitle)
        val radioButton: RadioButton = view.findViewById(R.id.rdbCheck)

        init {
            // Tapping anywhere on the row selects it through the radio button
            view.setOnClickListener {
                radioButton.performClick()
            }
        }
    }

    private inner class InsulinAdapter : RecyclerView.Adapter<ViewHolder>() {

        private val insulinList: MutableList<SelectableCompatiblePen> = arrayListOf()
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * -1 means nothing is chosen and matches no row, so every radio button starts unchecked.
         * Replacing the list resets this index to -1.
         */
        private var selectedIndex: Int = -1
        private var insulinSelected: SoloSmartInsulinSelectedListener? = null

        override fun getItemCount(): Int = insulinList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val adapterPosition = holder.bindingAdapterPosition
            holder.label.text = insulinList[position].label.asString(context)
            holder.illustration.setImageResource(insulinList[adapterPosition].image.drawableRes)
            holder.radioButton.isChecked = selectedIndex == adapterPosition
            // Each bind replaces the click listener with one that captures this bind's position.
            // Example: tapping row 2 while row 0 is checked sets selectedIndex to 2, and the full
            // rebind then unchecks row 0.
            holder.radioButton.setOnClickListener {
                selectedIndex = adapterPosition
                onSelectedInsulinChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.solosmart_insulin_selection_item, parent, false)
            return ViewHolder(view)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun updateList(selectableList: List<SelectableCompatiblePen>) {
            // The entries are copied into the adapter's own list, so later changes to the caller's
            // list show only after another updateList.
            insulinList.clear()
            insulinList.addAll(selectableList)
            selectedIndex = -1
            notifyDataSetChanged()
        }

        fun setInsulinListener(l: SoloSmartInsulinSelectedListener) {
            this.insulinSelected = l
        }

        @SuppressLint("NotifyDataSetChanged")
        fun onSelectedInsulinChanged() {
            // The listener is told first, and then every row is rebound. With no listener set,
            // only the rebind happens.
            insulinSelected?.selectedInsulin(getSelectedInsulin())
            notifyDataSetChanged()
        }

        fun getSelectedInsulin(): SelectableCompatiblePen {
            return insulinList[selectedIndex]
        }
    }
}
