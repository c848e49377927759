/*
 * Shows plain exercise names in the platform's one-line row layout and turns a tap on a name into
 * a new GKExercise for the listener. updateData replaces the whole name list and notifies the
 * list, so getCount, getItem and getView read the new names on the next redraw. The row position
 * is also the item id.
 */
package com.garvelin.logbook.adapter.event

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.garvelin.data.gkmodels.GKExercise

/**
 * The search list of stock exercise names. Tapping a name hands a new manually entered exercise
 * of that name to the listener.
 */
class ExerciseAllAdapter(
    context: Context,
    private var names: List<String>,
    private val listener: AllExerciseItemSelectedListener,
) : BaseAdapter() {

    interface AllExerciseItemSelectedListener {
        /**
         * The parameter is nullable, but this adapter always passes a newly built exercise.
         */
        fun allExerciseItemSelected(exercise: GKExercise?)
    }

    private val inflater = LayoutInflater.from(context)

    fun updateData(names: List<String>) {
        this.names = names
        notifyDataSetChanged()
    }

    override fun getCount(): Int = names.size

    override fun getItem(position: Int): Any = names[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Rows are recycled, so the click listener is replaced on every bind and always carries
        // the name for the current position.
        val view = convertView ?: inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        val name = names[position]
        view.findViewById<TextView>(android.R.id.text1).text = name
        view.setOnClickListener {
            // The exercise gets only its name, with manuallyEnteredText set to false.
            listener.allExerciseItemSelected(GKExercise().apply {
                this.name = name
                manuallyEnteredText = false
            })
        }
        return view
    }
}
