/*
 * Shows a developer screen listing the items from DevActivityViewModel.getItems, which receives
 * this activity. A private RecyclerView adapter turns each DevItem into a row with its text
 * resource. Tapping the row runs that item's onClick, so the view model defines what each entry
 * does.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.DevActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class DevActivity : LogbookBaseActivity() {
    private val viewModel by viewModel<DevActivityViewModel>()

    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dev)

        setUpToolbarTitle(R.string.dev)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = Adapter(viewModel.getItems(this))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // Home acts like back and is reported as handled.
                return true
            }
        }
        return false
    }

    /**
     * Keeps the list it is given and never changes it, so the count and positions stay fixed for
     * the adapter's lifetime.
     */
    private class Adapter(private val items: List<DevActivityViewModel.DevItem>) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            val rootView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_dev_list, parent, false)
            return ViewHolder(rootView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.text.setText(item.textId)
            // The listener is set again on every bind, so a recycled holder runs the onClick of
            // the item it currently shows. It goes on the text view's rootView, not on the text
            // view itself.
            holder.text.rootView.let {
                it.setOnClickListener {
                    item.onClick()
                }
            }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val text: GarvelinTextView = view.findViewById(R.id.text)
        }
    }
}
