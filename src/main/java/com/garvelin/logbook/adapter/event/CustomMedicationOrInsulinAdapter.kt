/*
 * Backs a list of medication or insulin rows. Each row is either a NORMAL entry with a checkbox
 * and a quantity field, or a CREATE_CUSTOM row whose clicks go to the supplied click listener.
 * getView inflates a row or reuses one, keeping its child views in a ViewHolder stored as the view
 * tag, and populateMedicationItem then binds the item's data and listeners. The items list is
 * mutable state shared by these methods: addItemToTop and updateItem change it in place and call
 * notifyDataSetChanged so visible rows rebind. Checkbox changes go to OnCheckedChangeListener, and
 * taps on the quantity field or the row go to UpdateCallback with the row position.
 */
package com.garvelin.logbook.adapter.event

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.i18n.getAddEventUnitDisplayText
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.util.ObjectUtil

class CustomMedicationOrInsulinAdapter(private val activity: Activity,
                                       private val callback: UpdateCallback,
                                       private var items: MutableList<CustomInsulinItem>,
                                       private val listener: View.OnClickListener,
                                       private val checkedChangeListener: OnCheckedChangeListener,
                                       private val prescribingListener: SectionedEventListAdapter.MedicationSelectedListener,
                                       private val isRecent: Boolean,
                                       private val isInsulin: Boolean) : BaseAdapter() {
    private val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Holds the state of one row: text is the shown name, units is the quantity shown in the
     * field, and isSelected together with the medication's value decides the checkbox.
     */
    class CustomInsulinItem {
        var text: String?
        var type: ItemType
        var divider: DividerType?

        var units = 0.0
        var gKMedication: GKMedication? = null
        var isSelected = false

        enum class ItemType {
            CREATE_CUSTOM,
            NORMAL
        }

        enum class DividerType {
            TOP,
            BOTTOM,
            NONE
        }

        constructor(text: String?, type: ItemType, units: Double, divider: DividerType?) {
            this.text = text
            this.type = type
            this.units = units
            this.divider = divider
        }

        /**
         * Takes the medication's name as the row text, so the title follows the medication it was
         * built from.
         */
        constructor(insulin: GKMedication, type: ItemType, units: Double, dividerType: DividerType?, isSelected: Boolean) : this(insulin.name, type, units, dividerType) {
            this.gKMedication = insulin
            this.isSelected = isSelected
        }

        /**
         * Items are equal when their types match and either both lack a medication or both
         * medications have the same name, so units, text and selection are ignored. For example,
         * two NORMAL items for the same named medication, one with 2.0 units and one with 5.0, are
         * equal, which lets addItemToTop's remove find the older entry.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val that = other as CustomInsulinItem
            if (type != that.type) return false
            if (this.gKMedication == null) return that.gKMedication == null
            return if (this.gKMedication!!.name != null) this.gKMedication!!.name == that.gKMedication?.name else that.gKMedication?.name == null
        }

        override fun hashCode(): Int {
            // Hashes nothing when there is no medication, otherwise the medication name; type is
            // not hashed.
            return ObjectUtil.hash(if (this.gKMedication == null) null else this.gKMedication!!.name)
        }
    }

    interface UpdateCallback {
        fun updateSelectedList(position: Int)
    }

    interface OnCheckedChangeListener {
        fun onQuantityNotSet(gkMedication: GKMedication?)
        fun onCheckBoxChanged(checkBox: CompoundButton?, isChecked: Boolean)
    }

    /**
     * Caches the findViewById results for one inflated row, so a recycled row skips the lookups.
     */
    inner class ViewHolder {
        var checkBox: CheckBox? = null
        var title: GarvelinTextView? = null
        var genericText: GarvelinTextView? = null
        var createCustom: LinearLayout? = null
        var quantity: EditText? = null
        var topDivider: View? = null
        var bottomDivider: View? = null
        var container: ViewGroup? = null
        var checkboxContainer: RelativeLayout? = null
        var medicationContainer: RelativeLayout? = null
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Uses the position as the id, so ids move when addItemToTop inserts an item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view: View

        val item = items[position]

        // Inflates only when no recycled row is given; otherwise the holder comes back from the
        // tag set below, so any convertView must have been built here.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_custom_insulin, parent, false)
            holder = ViewHolder()
            holder.checkboxContainer = view.findViewById(R.id.checkbox_container)
            holder.checkBox = view.findViewById(R.id.custom_insulin_item_checkbox)
            holder.title = view.findViewById(R.id.custom_insulin_item_name)
            holder.quantity = view.findViewById(R.id.custom_insulin_item_units)
            holder.genericText = view.findViewById(R.id.generic_name)
            holder.container = view.findViewById(R.id.custom_container)
            holder.createCustom = view.findViewById(R.id.create_custom_text)
            holder.medicationContainer = view.findViewById(R.id.medication_container)
            holder.topDivider = view.findViewById(R.id.top_divider)
            holder.bottomDivider = view.findViewById(R.id.bottom_divider)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // Binds on every call because a recycled row still carries the previous item's text,
        // listeners and visibility.
        populateMedicationItem(view, item, holder, position)

        return view
    }

    /**
     * Each branch sets the visibility of both containers, so a recycled row of the other type is
     * reset.
     */
    private fun populateMedicationItem(view: View, item: CustomInsulinItem, holder: ViewHolder, position: Int) {
        if (item.type == CustomInsulinItem.ItemType.NORMAL) {
            holder.createCustom?.visibility = View.GONE
            holder.medicationContainer?.visibility = View.VISIBLE
            holder.title?.setTextColor(ContextCompat.getColor(activity, R.color.onSurfaceSecondary))
            holder.title?.text = item.text

            view?.run {
                val quantityText = getAddEventUnitDisplayText(context, item.gKMedication?.units, item.units)

                // A zero quantity is shown only as a hint with empty text, so the field looks
                // blank until a value is entered.
                if (item.units == 0.0) {
                    holder.quantity?.hint = quantityText
                    holder.quantity?.setText("")
                } else {
                    holder.quantity?.setText(quantityText)
                }

                holder.quantity?.tag = item.text
                holder.checkboxContainer?.setOnClickListener {
                    // Forward clicks on the container to the checkbox
                    holder.checkBox?.isPressed = true
                    holder.checkBox?.performClick()
                }

                // This listener is attached before isChecked is set below, so the state change
                // during binding is reported through this item's listener and not through the one
                // left by the row's previous item.
                holder.checkBox?.setOnCheckedChangeListener { compoundButton, checked ->
                    holder.checkBox?.tag = item.gKMedication

                    // With a medication value of 0.0, a check is undone and reported as a missing
                    // quantity. Unchecking the box fires this listener again with checked false,
                    // which hits the early return. A null medication fails this test and is
                    // reported as a normal change.
                    if (item.gKMedication?.value == 0.0) {
                        if (checked) {
                            holder.checkBox?.isChecked = false
                            checkedChangeListener.onQuantityNotSet(item.gKMedication)
                        } else {
                            return@setOnCheckedChangeListener
                        }
                    } else {
                        checkedChangeListener.onCheckBoxChanged(compoundButton, checked)
                    }
                }
                // The box is checked only when the item is selected and its value is above zero.
                // For example, a selected item with value 0.0 shows unchecked. A selected item
                // must have a medication, or the !! throws.
                holder.checkBox?.isChecked = if (item.isSelected) item.gKMedication!!.value.toDouble() > 0.0 else false

                // The position is captured at bind time, and notifyDataSetChanged rebinds rows so
                // it stays current after the list changes.
                holder.quantity?.setOnClickListener {
                    callback.updateSelectedList(position)
                }

                val name: String? = item.gKMedication?.name
                val generic: String? = item.gKMedication?.medicationReference?.generic
                // A tap anywhere on the row acts like a tap on the quantity field and so reaches
                // updateSelectedList.
                holder.container?.setOnClickListener {
                    holder.quantity?.performClick()
                }
                // With only a generic name, it becomes the title and the subtitle is hidden. With
                // both names, the generic name shows as the subtitle.
                if (generic != null) {
                    if (name == null) {
                        holder.title?.text = generic
                        holder.genericText?.visibility = View.GONE
                    } else {
                        holder.genericText?.text = generic
                        holder.genericText?.visibility = View.VISIBLE
                    }
                } else {
                    holder.genericText?.visibility = View.GONE
                }
            }

        } else {
            // The checkbox and quantity listeners from earlier binds stay on the hidden views;
            // only the whole-row click is set here.
            holder.medicationContainer?.visibility = View.GONE
            holder.createCustom?.visibility = View.VISIBLE
            view?.setOnClickListener(listener)
        }

        // A null divider falls to the else branch and shows both dividers.
        when (item.divider) {
            CustomInsulinItem.DividerType.TOP -> {
                holder.topDivider?.visibility = View.VISIBLE
                holder.bottomDivider?.visibility = View.GONE
            }
            CustomInsulinItem.DividerType.BOTTOM -> {
                holder.topDivider?.visibility = View.GONE
                holder.bottomDivider?.visibility = View.VISIBLE
            }
            CustomInsulinItem.DividerType.NONE -> {
                holder.topDivider?.visibility = View.GONE
                holder.bottomDivider?.visibility = View.GONE
            }
            else -> {
                holder.topDivider?.visibility = View.VISIBLE
                holder.bottomDivider?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Relies on equals, so an item with the same type and medication name replaces the old one.
     * For example, with [A, B, C] and isRecent false, adding B' equal to B gives [A, C] and then
     * [A, B', C]. When isRecent is false the list must still hold at least one item after the
     * removal, since index 1 is otherwise out of range.
     */
    fun addItemToTop(customInsulinItem: CustomInsulinItem) {
        //first remove an existing occurrence of the item to avoid creating a duplicate
        items.remove(customInsulinItem)

        //insert at the top for recent items, otherwise just below the first item
        items.add(if (isRecent) 0 else 1, customInsulinItem)
        notifyDataSetChanged()
    }

    /**
     * Changes only the first NORMAL item whose medication name matches, then rebinds and stops. A
     * null medication or no match leaves the list unchanged and sends no notification.
     */
    fun updateItem(medication: GKMedication?, isSelected: Boolean) {
        var index = 0

        if (medication != null) {
            for (item in items) {
                if (item.type == CustomInsulinItem.ItemType.NORMAL && item.gKMedication?.name == medication.name) {
                    item.gKMedication = medication
                    // Copies the medication value into units so the rebound quantity field shows
                    // the new amount.
                    item.units = medication.value.toDouble()
                    item.isSelected = isSelected
                    items.set(index, item)
                    notifyDataSetChanged()
                    return
                }
                index++
            }
        }
    }
}
