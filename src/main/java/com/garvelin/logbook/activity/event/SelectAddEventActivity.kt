/*
 * Shows a list of event types the user can add, each row with an icon and title, and hands a
 * tapped type to the view model. The view model answers through its action LiveData, either with
 * new per-type feature flags that restyle rows or with a launch request, after which this screen
 * finishes. Rows whose flag is DISABLED_FOR_STUDY are greyed, get a blinded icon and ignore taps.
 * App config is re-subscribed on every resume and dropped on pause, and each received config is
 * passed to the view model.
 */
package com.garvelin.logbook.activity.event

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.config.AppConfig
import com.garvelin.config.Configurable
import com.garvelin.config.FeatureFlag
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.CloudConnectionUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.flows.hediaConnectionFlow
import com.garvelin.logbook.model.activity.SelectAddEventActivityAction
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.event.SelectAddEventActivityViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import flow.FlowCoordinator
import io.reactivex.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel

class SelectAddEventActivity :
    LogbookBaseActivity(),
    Configurable {


    /**
     * Supplied by Koin's viewModel delegate, so it survives configuration changes while the
     * activity is recreated.
     */
    private val viewModel: SelectAddEventActivityViewModel by viewModel()

    /**
     * Replaced in onResume because onPause disposes it, and a disposed CompositeDisposable
     * immediately disposes anything added to it later.
     */
    private var subscription = CompositeDisposable()

    override fun applyConfig(config: AppConfig) {
        viewModel.applyConfig(config)
    }

    /**
     * Only the toolbar is restyled by the skin machinery.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_add_event)
        readAndApplySkin()

        setUpToolbarTitle(R.string.add, isRedesign = isRedesign)

        val items = mutableListOf(
            Item(
                R.string.a1c,
                R.drawable.a1c,
                AddEvent.Type.A1C,
                R.id.title_a1c
            ),
            Item(
                R.string.blood_pressure, R.drawable.bloodpressure,
                AddEvent.Type.BLOOD_PRESSURE, R.id.title_blood_pressure
            ),
            Item(
                R.string.exercise, R.drawable.exercise,
                AddEvent.Type.EXERCISE, R.id.title_exercise
            ),
            Item(
                R.string.food, R.drawable.food, AddEvent.Type.FOOD,
                R.id.title_food
            ),
            Item(
                R.string.insulin, R.drawable.medication_insulin,
                AddEvent.Type.INSULIN, R.id.title_insulin
            ),
            Item(
                R.string.medication, R.drawable.medication_pill,
                AddEvent.Type.MEDICATION, R.id.title_medication
            ),
            Item(
                R.string.note, R.drawable.notes,
                AddEvent.Type.NOTES, R.id.title_note
            ),
            Item(
                R.string.weight, R.drawable.weight,
                AddEvent.Type.WEIGHT, R.id.title_weight
            ),
        )

        // The bolus calculator row exists only when the seat check passes, so the list can have
        // eight or nine rows.
        if (CloudConnectionUtil.isHediaSeatAvailable(this)) {
            items.add(
                Item(
                    R.string.bolus_calculator,
                    R.drawable.manual_boluscalculator,
                    AddEvent.Type.BOLUS_CALCULATOR,
                    R.id.title_blood_pressure,
                )
            )
        }

        // Sorts by the string resource id integers, not by the translated text, so row order
        // follows resource ids rather than the alphabet of the current locale.
        val sortedItems = items.sortedBy { it.title }

        // A tap sends the row's type to the view model together with the target screen class,
        // chosen by isRedesign, and the current skin; the resulting navigation arrives later as a
        // LaunchQuickAdd action.
        val adapter =
            Adapter(
                this,
                sortedItems
            ) { destination ->
                viewModel.quickAdd(
                    destination,
                    when (isRedesign) {
                        true -> RedesignAddEventActivity::class.java
                        false -> AddEventActivity::class.java
                    },
                    skin
                )
            }

        val recyclerView: RecyclerView = findViewById(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        viewModel.action.observe(this){
            if (it is SelectAddEventActivityAction.UpdateListItems){
               // Each pair is a type and its flag; updateItem ignores types not present in the
               // list.
               it.items.forEach { (type, featureFlag) ->

                   adapter.updateItem(type, featureFlag)
               }
                // Redraws every row after the batch, on top of the per-row notifications made
                // inside updateItem.
                adapter.notifyDataSetChanged()
            } else if (it is SelectAddEventActivityAction.LaunchQuickAdd){

                // The bolus calculator does not use the intent; it starts the connection flow
                // instead.
                if (it.type == AddEvent.Type.BOLUS_CALCULATOR) {
                    FlowCoordinator.start(hediaConnectionFlow(this, true), this)

                } else {
                    this.startActivity(it.intent.apply {
                        // Assigning flags replaces any flags the intent already had. With
                        // FORWARD_RESULT, the started screen's result goes to whoever started this
                        // activity, which works because this one finishes right after.
                        flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                        putExtra("skin", skin)
                    })
                }
                // Runs for both branches, so this picker is closed once any destination opens.
                finish()

            }
        }

        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_ADD_EVENT)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        (skin as? GarvelinSkin)?.let { skin ->
            menuInflater.inflate(skin.menuId, menu)
        }
        // A menu is inflated only when the skin is a GarvelinSkin; other skins get no menu items
        // from here.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Both the up arrow and the close button leave the screen the same way as the back
            // key.
            android.R.id.home, R.id.closeButton -> {
                activity.onBackPressed()
                true
            }
            else -> {
                false
            }
        }

    override fun onPause() {
        subscription.dispose()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        subscription = CompositeDisposable()

        // The subject may be null, in which case nothing is subscribed; null config values are
        // also skipped.
        MainActivity.appConfigSubject?.subscribe {
            it?.let { applyConfig(it) }
        }?.also { subscription.add(it) }
    }

    private class Adapter(
        private val context: Context,
        private val items: List<Item>,
        private val onItemClick: (destination: AddEvent.Type) -> Unit
    ) : RecyclerView.Adapter<ViewHolder>() {

        override fun getItemCount(): Int = items.size

        /**
         * Changes the first row with the given type in place, since appearance is a var on the
         * shared list. indexOf finds the first item equal to this one, which is the same row
         * because it was just found by the same search.
         */
        fun updateItem(type: AddEvent.Type, appearance: FeatureFlag) {
            items.firstOrNull { it.destination == type }?.apply {
                this.appearance = appearance
                notifyItemChanged(items.indexOf(this))

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_select_add_event, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.image.setImageResource(item.image)
            holder.title.setText(item.title)
            // Gives each row's title a distinct view id taken from its item.
            holder.title.id = item.titleId

          when(item.appearance){
               // Rows are recycled, so each branch sets colour, label visibility, click listener
               // and icon, resetting whatever a previous item left on the holder.
               FeatureFlag.DISABLED_FOR_STUDY -> {
                    holder.title.setTextColor(
                        ContextCompat.getColor(context, R.color.onSurfaceTertiary)
                    )

                   holder.unavailableText.visibility = View.VISIBLE
                   // Clearing the listener makes a disabled row ignore taps.
                   holder.itemView.setOnClickListener(null)
                   holder.image.setImageResource(
                       when (item.destination) {
                           AddEvent.Type.INSULIN -> R.drawable.insulin_menu_blinded
                           AddEvent.Type.MEDICATION -> R.drawable.medication_menu_blinded
                           AddEvent.Type.FOOD -> R.drawable.food_menu_blinded
                           AddEvent.Type.EXERCISE -> R.drawable.exercise_menu_blinded
                           AddEvent.Type.BLOOD_PRESSURE -> R.drawable.blood_pressure_menu_blinded
                           AddEvent.Type.NOTES -> R.drawable.notes_menu_blinded
                           AddEvent.Type.A1C -> R.drawable.a1c_menu_blinded
                           else -> R.drawable.weight_menu_blinded
                       }
                   )
                }
                else -> {
                    holder.title.setTextColor(
                        ContextCompat.getColor(context, R.color.onSurfacePrimary)
                    )
                    holder.unavailableText.visibility = View.GONE
                    // Captures this item's type, so a recycled holder always reports the row it
                    // currently shows.
                    holder.itemView.setOnClickListener {
                        onItemClick(item.destination)
                    }
                }
            }
        }
    }

    private class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val title: GarvelinTextView = view.findViewById(R.id.title)
        val unavailableText: GarvelinTextView = view.findViewById(R.id.unavailableText)
    }

    /**
     * Describes one row; appearance is mutable and starts ENABLED until the view model sends a
     * flag. As a data class, appearance takes part in equality.
     */
    data class Item(
        @StringRes val title: Int,
        @DrawableRes val image: Int,
        val destination: AddEvent.Type,
        @IdRes val titleId: Int,
        var appearance: FeatureFlag = FeatureFlag.ENABLED
    )
}
