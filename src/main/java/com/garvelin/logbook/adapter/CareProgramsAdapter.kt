/*
 * Shows a fixed list of care programs in a RecyclerView, one row per program with its title and
 * description. Tapping a row's view-program link logs an analytics event with the program title,
 * then opens the program's URL in whatever app handles it.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.model.CareProgram
import com.segment.analytics.Properties

class CareProgramsAdapter(private val context: Context, private val programList: List<CareProgram>) :
    RecyclerView.Adapter<CareProgramsAdapter.ViewHolder>() {

    /**
     * Sends CARE_PROGRAM_CLICKED with the program title under the CARE_PROGRAM_NAME property.
     */
    private fun logCareProgramClicked(careProgramTitle: String) {
        val properties = Properties()
        properties.put(EventLoggingConstants.EventProperty.CARE_PROGRAM_NAME.toString(), careProgramTitle)
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.CARE_PROGRAM_CLICKED, properties)
    }


    /**
     * Looks up the row's views once, when the holder is created, so binding does not search the
     * layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val programTitle: GarvelinTextView = view.findViewById(R.id.programTitle)
        val programDescription: GarvelinTextView = view.findViewById(R.id.programDescription)
        val viewProgram: GarvelinTextView = view.findViewById(R.id.viewProgram)
        val divider: View = view.findViewById(R.id.divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.care_program_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val program = programList[position]
        holder.programTitle.text = program.title
        holder.programDescription.text = program.description
        // The listener captures this bind's program, and rebinding a recycled holder replaces it.
        holder.viewProgram.setOnClickListener {
            logCareProgramClicked(program.title)
            // The event is logged before the activity starts. If no installed app handles the URI,
            // startActivity throws ActivityNotFoundException.
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(program.url))
            context.startActivity(webIntent)
        }
        // Both branches are needed because a recycled holder may still carry INVISIBLE from an
        // earlier last row. With 3 programs, only position 2 hides its divider. INVISIBLE keeps
        // the divider's space.
        if (position == itemCount - 1)
            holder.divider.visibility = View.INVISIBLE
        else
            holder.divider.visibility = View.VISIBLE
    }

    override fun getItemCount(): Int {
        return programList.size
    }
}
