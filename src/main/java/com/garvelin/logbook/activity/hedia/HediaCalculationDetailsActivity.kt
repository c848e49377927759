/*
 * Shows the details of one Hedia calculation as read-only text. onCreate inflates the layout,
 * forces RedesignSkin, sets the toolbar title and then calls readAndApplySkin. After that, the
 * view model is set up from the launching intent before any view is filled. setupViews finds each
 * text view and copies the matching view-model string into it once. The menu shows a close item,
 * and item selections go to the redesign handler of the base activity.
 */
package com.garvelin.logbook.activity.hedia

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.hedia.HediaCalculationDetailsViewModel
import com.garvelin.ui.skin.RedesignSkin
import org.koin.androidx.viewmodel.ext.android.viewModel

class HediaCalculationDetailsActivity : LogbookBaseActivity() {

    private lateinit var calculationTitle: GarvelinTextView
    private lateinit var calculationDate: GarvelinTextView
    private lateinit var bgValue: GarvelinTextView
    private lateinit var carbsValue: GarvelinTextView
    private lateinit var correctionDoseValue: GarvelinTextView
    private lateinit var iobValue: GarvelinTextView
    private lateinit var suggestedValue: GarvelinTextView

    private val viewModel: HediaCalculationDetailsViewModel by viewModel()

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_hedia_calculation_details)

        // The skin is assigned before readAndApplySkin is called.
        skin = RedesignSkin
        setUpToolbarTitle(R.string.details, null, true)
        this.readAndApplySkin()

        // setupViews reads the view model's properties, so setUp with the intent has to come
        // first.
        viewModel.setUp(this, intent)
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return this.onOptionsItemSelectedRedesign(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        // The close menu is inflated into the given menu, and super's result is returned.
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupViews(){
        calculationTitle = findViewById(R.id.calculationTitle)
        calculationDate = findViewById(R.id.calculationDate)
        bgValue = findViewById(R.id.bgValue)
        carbsValue = findViewById(R.id.carbsValue)
        correctionDoseValue = findViewById(R.id.correctionDoseValue)
        iobValue = findViewById(R.id.iobValue)
        suggestedValue = findViewById(R.id.suggestedValue)

        // The text is copied only once, with no observer, so later changes in the view model are
        // not shown.
        calculationTitle.text = viewModel.title
        calculationDate.text = viewModel.date
        bgValue.text = viewModel.bgValue
        carbsValue.text = viewModel.carbsValue
        correctionDoseValue.text = viewModel.correctionDoseValue
        iobValue.text = viewModel.iobValue
        suggestedValue.text = viewModel.suggestedValue
    }
}
