/*
 * Backs a list of CheckedExerciseItem rows. In the Custom list (isRecent false) one create row
 * comes first, so every list position is shifted by offset before items is indexed. Binding reads
 * item.isChecked, and the checkbox listener writes it back before calling the listener, so items
 * keeps the check state while rows are recycled. updateSelection and addExerciseToTop change items
 * directly and do not notify the list, so their effect shows when the rows are next bound.
 */
package com.garvelin.logbook.adapter.event

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.logbook.R

/**
 * The Recent or Custom list of saved exercises, each with a checkbox (tagged with its exercise).
 * The Custom list starts with a row that creates a new custom exercise; tapping an exercise's name
 * opens it for editing.
 */
class ExerciseCustomAdapter(
    context: Context,
    private val listener: ExerciseItemSelectedListener,
    private val isRecent: Boolean,
    private val items: MutableList<CheckedExerciseItem>,
) : BaseAdapter() {

    class CheckedExerciseItem(var exercise: GKExercise?, var isChecked: Boolean)

    interface ExerciseItemSelectedListener {
        fun onCheckBoxChanged(button: CompoundButton?, isChecked: Boolean)
        fun onCreateExerciseSelected(exercise: GKExercise?)
        fun onEditExerciseSelected(exercise: GKExercise?)
    }

    private val inflater = LayoutInflater.from(context)

    /** The Custom list's create row comes first. */
    private val offset = if (isRecent) 0 else 1

    fun updateSelection(exercise: GKExercise, isChecked: Boolean) {
        // Matching is by name, so every item with that name changes.
        items.filter { it.exercise?.name == exercise.name }.forEach { it.isChecked = isChecked }
    }

    /** Moves the exercise (by name) to the top of the list, checked. */
    fun addExerciseToTop(exercise: GKExercise) {
        // Removing by name first keeps a single row per name.
        items.removeAll { it.exercise?.name == exercise.name }
        items.add(0, CheckedExerciseItem(exercise, true))
    }

    /**
     * For example, a Custom list with 3 items has a count of 4: position 0 is the create row, and
     * position 2 maps to items[1].
     */
    override fun getCount(): Int = items.size + offset

    override fun getItem(position: Int): Any? = if (position < offset) null else items[position - offset]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.create_custom_item, parent, false)
        val createRow = view.findViewById<View>(R.id.create_custom_text)
        val title = view.findViewById<TextView>(R.id.food_item_title)
        val checkBox = view.findViewById<CheckBox>(R.id.food_item_checkbox)
        // The old listener is detached before isChecked is set below, so binding a recycled row
        // does not fire the previous item's listener.
        checkBox.setOnCheckedChangeListener(null)
        if (position < offset) {
            createRow.visibility = View.VISIBLE
            title.visibility = View.GONE
            checkBox.visibility = View.GONE
            view.setOnClickListener {
                // The create row hands over a blank exercise with manuallyEnteredText set to true.
                listener.onCreateExerciseSelected(GKExercise().apply { manuallyEnteredText = true })
            }
            return view
        }
        val item = items[position - offset]
        createRow.visibility = View.GONE
        title.visibility = View.VISIBLE
        checkBox.visibility = View.VISIBLE
        title.text = item.exercise?.name
        title.setOnClickListener { listener.onEditExerciseSelected(item.exercise) }
        // Clears any create-row click listener that a recycled view may still hold.
        view.setOnClickListener(null)
        // The tag lets the listener find the exercise from the button alone.
        checkBox.tag = item.exercise
        checkBox.isChecked = item.isChecked
        checkBox.setOnCheckedChangeListener { button, checked ->
            item.isChecked = checked
            listener.onCheckBoxChanged(button, checked)
        }
        return view
    }
}
