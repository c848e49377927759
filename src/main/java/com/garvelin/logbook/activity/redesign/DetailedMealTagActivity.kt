/*
 * Lets the user pick a detailed meal tag from a list and closes once the choice is saved. onCreate
 * applies the redesign skin, hands the launching intent to the view model, then builds a
 * RecyclerView adapter from the view model's current tag and its list of tag and label pairs.
 * Tapping a row calls saveAndFinish with that row's tag. The activity finishes when the view
 * model's events LiveData emits FinishActivity. The row for the current tag is marked with a
 * visible checkmark.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.redesign.DetailedMealTagActivityViewModel
import com.garvelin.ui.skin.RedesignSkin
import org.koin.core.component.inject

class DetailedMealTagActivity : LogbookBaseActivity() {

    private var adapter: DetailedMealTagAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private val viewModel: DetailedMealTagActivityViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detailed_meal_tag)
        skin = RedesignSkin
        setUpToolbarTitle(R.string.detailed_meal_tag_title, null, true)
        readAndApplySkin()

        // setup must run before bindViews, because the adapter reads currentDetailedMealTag and
        // detailedTags once, when it is constructed.
        viewModel.setup(intent)

        bindViews()
        handleEvents()
    }

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    private fun bindViews() {
        recyclerView = findViewById(R.id.detailedTagList)
        adapter = DetailedMealTagAdapter(
            viewModel.currentDetailedMealTag,
            viewModel.detailedTags
        ) { newDetailedTag ->
            viewModel.saveAndFinish(newDetailedTag)
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun handleEvents() {
        viewModel.events.observe(this) {
            // Only FinishActivity is handled; any other event is ignored.
            when (it) {
                is DetailedMealTagActivityViewModel.Event.FinishActivity -> finish()
                else -> {}
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    /**
     * Each entry pairs a tag, which may be null, with a string resource id for its label. The list
     * is fixed at construction, so the item count never changes.
     */
    private inner class DetailedMealTagAdapter(
        val currentTag: GKReading.DetailedTag?,
        val detailedTagMap: List<Pair<GKReading.DetailedTag?, Int>>,
        val onClick: (detailedTag: GKReading.DetailedTag?) -> Unit
    ) : RecyclerView.Adapter<ViewHolder>() {

        private val inflater = LayoutInflater.from(this@DetailedMealTagActivity)

        override fun getItemCount() = detailedTagMap.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // second is a string resource id, resolved through the activity's getText.
            holder.label.text = getText(detailedTagMap[position].second)
            // Compares with ==, so a null entry is checked when currentTag is also null. For
            // example, with currentTag = null and entries (null, a) and (X, b), only the first row
            // shows the checkmark.
            holder.illustration.visibility = if (detailedTagMap[position].first == currentTag) View.VISIBLE else View.GONE
            // The listener captures the position at bind time and reports that row's tag, which
            // may be null.
            holder.label.rootView.setOnClickListener {
                onClick(detailedTagMap[position].first)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            val view: View = inflater.inflate(R.layout.detailed_meal_tag_row, parent, false)
            return ViewHolder(view)
        }
    }

    /**
     * Holds the checkmark image and the title of one detailed_meal_tag_row.
     */
    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val illustration: AppCompatImageView = view.findViewById(R.id.checkmark)
        val label: GarvelinTextView = view.findViewById(R.id.mealTagTitle)
    }
}
