/*
 * Onboarding screen where the user picks one diabetes type from a radio-button list and moves on.
 * onCreate picks the redesign or the older layout and passes the intent to the view model. It then
 * attaches a private adapter over the view model's items. The adapter holds the selected index,
 * preselected from the user's current type, and a row tap enables Next. Next saves the chosen
 * item's second value to the user, logs an event in the redesign, and lets FlowCoordinator
 * advance. setUp runs before the adapter is built, and the adapter reads the view model's items
 * and current type as it is constructed.
 */
package com.garvelin.logbook.activity.ftue.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RadioButton

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.onboarding.TypeOfDiabetesActivityViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.ui.utils.runIfRedesign
import com.garvelin.ui.views.BottomButtonsWrapper
import com.garvelin.ui.views.isAtBottom

import flow.FlowCoordinator

import org.koin.androidx.viewmodel.ext.android.viewModel

class TypeOfDiabetesActivity : LogbookBaseActivity() {
    private val viewModel: TypeOfDiabetesActivityViewModel by viewModel()

    lateinit var listView: ListView

    override fun getSkinnableChildren(): List<View> {
        return listOf(
                findViewById<View>(R.id.toolbar),
                findViewById<View>(R.id.btnNext)
        )
    }

    // Back navigation is only allowed in the redesigned flow.
    override fun onBackPressed() {
        runIfRedesign { super.onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(if (isRedesign) R.layout.activity_type_of_diabetes_redesign else R.layout.activity_type_of_diabetes)

        viewModel.setUp(intent)

        setUpToolbarTitle(if (isRedesign) R.string.complete_profile else R.string.type_of_diabetes, null, isRedesign, isRedesign)

        val adapter = Adapter(skin)

        listView = findViewById(R.id.listView)
        listView.adapter = adapter
        viewModel.updateCppStartedTimestamp()

        val nextButton = findViewById<View>(R.id.btnNext)
        // Next starts disabled when no item matched the current type (index -1). So selection,
        // which indexes items with selectedIndex, is only read after a valid row is chosen.
        nextButton.isEnabled = adapter.selectedIndex != -1
        nextButton.setOnClickListener {
            viewModel.updateUser(adapter.selection)
            runIfRedesign { viewModel.logEventTypeOfDiabetes() }
            FlowCoordinator.proceed(this)
        }

        runIfRedesign {
            if (nextButton is BottomButtonsWrapper) {
                // The bottom buttons show a shadow while the list is not scrolled to its end. The
                // listener then updates it as the list scrolls.
                nextButton.toggleShadowVisibility(!listView.isAtBottom())
                nextButton.registerParentListViewListener(listView)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        (skin as? GarvelinSkin)?.let {
            // A menu is inflated only when the skin is a GarvelinSkin; other skins get none from
            // here.
            menuInflater.inflate(it.menuId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    private inner class Adapter(private val skin: Skin?) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@TypeOfDiabetesActivity)
        private val items = this@TypeOfDiabetesActivity.viewModel.items

        /**
         * indexOfFirst gives -1 if no item's second string maps to the user's current type. If the
         * third item matches, the index starts at 2.
         */
        var selectedIndex: Int =
                items.indexOfFirst {
                    this@TypeOfDiabetesActivity.viewModel.currentDiabetesType == GKUser.DiabetesType.fromSimilarString(it.second)
                }
            private set

        val selection: String
            get() = items[selectedIndex].second

        override fun getCount(): Int {
            return items.size
        }

        /**
         * The first value of each pair is the shown label. The second value is what selection
         * returns for updateUser and what fromSimilarString compares.
         */
        override fun getItem(position: Int): String {
            return items[position].first
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            // Recycled rows reuse the holder kept in the view's tag instead of repeating the
            // lookups.
            if (convertView != null) {
                view = convertView
                holder = view.tag as ViewHolder
            } else {
                view = inflater.inflate(
                        if (skin is RedesignSkin) R.layout.list_item_radio_button_text else R.layout.list_item_text_radio_button,
                        parent,
                        false
                )
                holder = ViewHolder()
                holder.lblText = view.findViewById(R.id.lblTitle)
                // The subtitle view is looked up as nullable and hidden only when the inflated
                // layout has one.
                val lblSubtitle: View? = view.findViewById(R.id.lblSubtitle)
                lblSubtitle?.visibility = View.GONE
                holder.rdbCheck = view.findViewById(R.id.rdbCheck)
                view.tag = holder
            }
            holder.lblText.text = getItem(position)
            holder.rdbCheck.isChecked = selectedIndex == position
            // The position is stored on the radio button, and its click listener reads the index
            // from that tag.
            holder.rdbCheck.tag = position
            holder.rdbCheck.setOnClickListener {
                selectedIndex = holder.rdbCheck.tag as Int
                findViewById<View>(R.id.btnNext).isEnabled = true
                // The redraw clears the previously checked row. Single selection comes from
                // selectedIndex, not from a RadioGroup.
                notifyDataSetChanged()
            }
            (holder.rdbCheck.parent as View).setOnClickListener {
                holder.rdbCheck.performClick()
            }
            return view
        }

        inner class ViewHolder {
            lateinit var lblText: GarvelinTextView
            lateinit var rdbCheck: RadioButton
        }
    }
}
