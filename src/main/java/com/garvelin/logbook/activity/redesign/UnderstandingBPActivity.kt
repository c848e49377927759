/*
 * Presents a bottom-anchored, full-width explanation of blood pressure categories. One
 * BloodPressureLevelView is built per category from the view model, followed by a learn-more link
 * rendered from HTML. Portrait is forced on every Android version except 8.0, and the skin is
 * applied last. The toolbar home button and the close item both just go back.
 */
package com.garvelin.logbook.activity.redesign

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.UnderstandingBPActivityViewModel
import com.garvelin.ui.skin.ToolbarPlacement
import com.garvelin.ui.views.BloodPressureLevelView
import com.garvelin.util.StringUtility
import org.koin.androidx.viewmodel.ext.android.getViewModel

class UnderstandingBPActivity : LogbookBaseActivity() {

    /**
     * Created on first access without synchronization. Its only reader is addCategories, which
     * runs on the main thread from onCreate.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<UnderstandingBPActivityViewModel>()
    }

    override fun getSkinnableChildren() = listOf<View>(
        findViewById<View>(R.id.toolbar)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A window feature must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_understanding_blood_pressure)

        window.setBackgroundDrawable(null);
        // The attributes are edited and then assigned back to window.attributes, which is what
        // applies the bottom gravity and full width.
        val layoutParams = window.attributes
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        // Portrait is not forced on Android 8.0 (Oreo)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setUpToolbarTitle(R.string.understanding_bp, null, true)
        addCategories()
        findViewById<Toolbar>(R.id.toolbar).tag = ToolbarPlacement.WRAP

        var tvLearnMore = findViewById<GarvelinTextView>(R.id.tvLearnMore)
        // The string's markup is parsed in legacy mode. Underlines are then stripped, and
        // LinkMovementMethod lets taps on the links open them.
        tvLearnMore.text =
            HtmlCompat.fromHtml(getString(R.string.learn_more_about_garvelin_bp), HtmlCompat.FROM_HTML_MODE_LEGACY)
        StringUtility.stripTextViewOfUnderline(tvLearnMore)
        tvLearnMore.movementMethod = LinkMovementMethod.getInstance()

        readAndApplySkin()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home,
            R.id.closeButton -> {
                onBackPressed()
                return true
            }
        }
        // Other items are not passed to the superclass, and returning false leaves them unhandled.
        return false
    }

    private fun addCategories() {
        for (data in viewModel.getCategories()) {
            val editItemView = BloodPressureLevelView(this)
            val categoryText = getString(data.bloodPressureCategory.categoryNameId)
            editItemView.setCategoryText(categoryText)
            editItemView.setSystolicDiastolicText(data.rangeString)
            editItemView.setStripColor(data.bloodPressureCategory.colorId)
            // The wrapper is looked up on each pass. Views are appended in the order getCategories
            // returns them, so an empty list leaves the wrapper empty.
            val categoriesWrapper = findViewById<LinearLayoutCompat>(R.id.categoriesWrapper)
            categoriesWrapper.addView(editItemView)
        }
    }
}
