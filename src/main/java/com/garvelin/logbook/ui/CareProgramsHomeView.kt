/*
 * Shows care programs as a vertically scrolling list: init inflates a layout holding a
 * RecyclerView, and setData fills that list from the given programs.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.CareProgramsAdapter
import com.garvelin.logbook.model.CareProgram

class CareProgramsHomeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_care_program_home, this, true)
    }

    fun setData(programList: List<CareProgram>) {

        // Each call builds a new adapter and layout manager, replacing whatever list was shown
        // before.
        val adapter = CareProgramsAdapter(context, programList)
        findViewById<RecyclerView>(R.id.careProgramsList).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }
}
