/*
 * Shows the top trend card. It inflates its layout, observes the injected view model's state, and
 * switches the emoji, text and sync button to match. Its two buttons open either the trends page
 * of the charts screen or the sync screen. The card's content changes only after refresh asks the
 * view model to load. The observer registered in init then redraws the views.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.redesign.ChartsAndGraphsActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.fragment.GraphsFragment
import com.garvelin.logbook.viewmodel.TopTrendCardViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TopTrendCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ConstraintLayout(context, attrs, defStyle), KoinComponent {
    private val viewModel: TopTrendCardViewModel by inject()

    /**
     * This init must stay above the findViewById properties. Kotlin runs initializers in
     * declaration order, and those ids exist only after inflating.
     */
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_top_trend, this, true)
    }

    private val imageViewTrendEmoji: ImageView = findViewById(R.id.imageViewTrendEmoji)
    private val textViewTopTrend: TextView = findViewById(R.id.textViewTopTrend)
    private val buttonSyncDevice: GarvelinButton = findViewById(R.id.buttonSyncDevice)
    private val buttonViewAll: GarvelinButton = findViewById(R.id.buttonViewAll)

    init {
        setupButtons()

        // The view must be created with a context that implements LifecycleOwner, or this cast
        // throws. Observation is tied to that owner's lifecycle.
        viewModel.state.observe(context as LifecycleOwner, Observer {
            when (it) {
                is TopTrendCardViewModel.State.RegularTopTrendState -> {
                    // Each branch sets the emoji and sync button visibility explicitly, because an
                    // earlier state may have left either one visible.
                    imageViewTrendEmoji.setImageResource(it.trendImage)
                    textViewTopTrend.setText(it.trendText)
                    imageViewTrendEmoji.visibility = View.VISIBLE
                    buttonSyncDevice.visibility = View.GONE
                }

                is TopTrendCardViewModel.State.SyncRequiredState -> {
                    imageViewTrendEmoji.visibility = View.GONE
                    buttonSyncDevice.visibility = View.VISIBLE
                    textViewTopTrend.setText(it.text)
                }
                is TopTrendCardViewModel.State.NoTopTrendState -> {
                    imageViewTrendEmoji.visibility = View.GONE
                    textViewTopTrend.setText(it.text)
                    buttonSyncDevice.visibility = View.GONE
                }
            }
        })
    }


    private fun setupButtons() {
        buttonViewAll.setOnClickListener {
            val intent= Intent(context, ChartsAndGraphsActivity::class.java)
            // TRENDS is passed under the literal key "graphPage", so the receiving activity must
            // read that same key.
            intent.putExtra("graphPage", GraphsFragment.FragmentType.TRENDS)
            context.startActivity(intent)
        }

        buttonSyncDevice.setOnClickListener {
            val intent = Intent(context, SyncSplashActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * This only starts a load. The card updates later through the state observer set up in init.
     */
    fun refresh() {
        viewModel.loadTopTrend()
    }
}
