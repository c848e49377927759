/*
 * Shows the foods held by the view model in a scrolling list and lets the user either go back or
 * move on in the flow. onCreate hands the launching intent to the view model before it builds the
 * list, so viewModel.food is ready when the adapter is made. Each button first logs through the
 * view model and then leaves the screen. The FoodChecklist role is met by passing on the view
 * model's foodIntent as foodResult.
 */
package com.garvelin.logbook.activity.redesign.onboarding.logfood

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.flows.FoodChecklist
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.redesign.VoiceSearchResultsActivityViewModel
import com.garvelin.ui.common.recyclerview.DividerItemDecorationWithoutLast
import com.squareup.picasso.Picasso
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class RedesignVoiceSearchResultsActivity : LogbookBaseActivity(), FoodChecklist {

    private val viewModel: VoiceSearchResultsActivityViewModel by viewModel()

    private var adapter: Adapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redesign_voice_search_results)
        // Set up the toolbar.
        setUpToolbarTitle(R.string.add_food, showBackButton = false)

        // This must run before setupViews, because the adapter copies the viewModel.food reference
        // once and the list is never read again.
        viewModel.setup(intent)
        readAndApplySkin()
        setupViews()
    }

    private fun setupViews() {
        val recyclerView: RecyclerView = findViewById(R.id.rvFood)
        val adapter = Adapter(this, viewModel.food)
        recyclerView.adapter = adapter
        val dividerDrawable = ContextCompat.getDrawable(recyclerView.context, R.drawable.redesign_divider_simple_grey)
        // The 10 dp gap is turned into pixels for the screen density before it reaches the divider
        // decoration.
        recyclerView.addItemDecoration(DividerItemDecorationWithoutLast(dividerDrawable, PixelUtility.dpToPixels(recyclerView.resources, 10)))

        // Try again returns to the previous screen through onBackPressed, while Continue hands
        // control to FlowCoordinator.
        findViewById<Button>(R.id.bTryAgain).setOnClickListener {
            viewModel.logEventTryAgainIfFromGoal()
            onBackPressed()
        }
        findViewById<Button>(R.id.bContinue).setOnClickListener {
            viewModel.logEventFoodVoiceSuccessIfFromGoal()
            FlowCoordinator.proceed(this)
        }
    }

    /**
     * The list is fixed when the adapter is built and nothing here swaps it or sends change
     * notices, so later changes to the source list are not redrawn.
     */
    private class Adapter(private val context: Context, private val items: List<GKFood>) : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.food_list_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
            val food = items[i]
            val context = viewHolder.description.context
            // The food placeholder drawable shows until the load finishes, and a row that is
            // reused starts a new load into the same ImageView.
            Picasso.get().load(food.imageUrl).placeholder(R.drawable.food).into(viewHolder.image)
            viewHolder.title.setText(food.name)
            val carbsString = context.getString(R.string.carbs)
            val caloriesString = context.getString(R.string.calories)
            // The six arguments go in the order quantity, unit, carbs, carbs label, calories,
            // calories label, and they must match the placeholders of R.string.item_subtitle.
            viewHolder.description.setText(
                context.getString(R.string.item_subtitle, food.servingQuantity, food.servingUnit, food.carbs, carbsString, food.calories, caloriesString)
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * The three child views are found once for each inflated row, so binding a reused row does not
     * search the view tree again.
     */
    private class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView
        val title: GarvelinTextView
        val description: GarvelinTextView

        init {
            image = itemView.findViewById(R.id.ivItem)
            title = itemView.findViewById(R.id.tvItemTitle)
            description = itemView.findViewById(R.id.tvItemSubtitle)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the options menu from XML
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu clicks go to the base class helper, including the close item inflated above.
        return onOptionsItemSelectedRedesign(item)
    }

    /**
     * The value is read from the view model again on every access, so it reflects that model's
     * current foodIntent.
     */
    override val foodResult: Intent get() = viewModel.foodIntent

    /**
     * The toolbar and both buttons are found by id on every call, so this only works after
     * setContentView has run.
     */
    override fun getSkinnableChildren(): List<View> = listOf<View>(
        findViewById(R.id.toolbar),
        findViewById(R.id.bContinue),
        findViewById(R.id.bTryAgain)
    )
}
