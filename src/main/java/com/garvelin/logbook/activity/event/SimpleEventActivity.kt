/*
 * Adds a new biometric event of a given GKBiometricData subclass, or edits an existing one.
 * Callers build the launch intent with add or edit, which store mode, class, skin and, for edits,
 * the event as extras. onCreate passes that intent to the view model, which supplies titles,
 * visibilities, the initial date and an EventBinder view placed into content. Saving, from the add
 * button or the checkmark, hands the binder and the picked date to the view model. The view model
 * answers through its action LiveData: Finish returns RESULT_OK with its intent, and
 * InputValidated refreshes the enabled state of the button and the menu.
 */
package com.garvelin.logbook.activity.event

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.garvelin.data.gkmodels.biometricdata.GKBiometricData
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.model.EventBinder
import com.garvelin.logbook.model.activity.SimpleEventActivityAction
import com.garvelin.logbook.ui.event.DateTimeView
import com.garvelin.logbook.utility.regulateEnabled
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.event.SimpleEventActivityViewModel
import com.garvelin.ui.utils.isRedesign
import org.koin.androidx.viewmodel.ext.android.viewModel

class SimpleEventActivity : LogbookBaseActivity() {

    companion object {
        /**
         * When overrideBackButton is true, back opens SelectAddEventActivity instead of returning
         * to the caller.
         */
        fun <T : GKBiometricData> add(
            context: Context,
            clazz: Class<T>,
            overrideBackButton: Boolean = false,
            skin: Skin? = null
        ): Intent =
            Intent(context, SimpleEventActivity::class.java).apply {
                putExtra("mode", SimpleEventActivityViewModel.Mode.ADD)
                putExtra("event_class_name", clazz)
                putExtra("addEventBackButtonOverride", overrideBackButton)
                putExtra("skin", skin)
            }

        /**
         * Besides the class, this passes the event itself; it sets no back-override extra, so
         * overrideBackButton reads false for edits.
         */
        fun <T : GKBiometricData> edit(
            context: Context,
            event: T,
            clazz: Class<T>,
            skin: Skin? = null
        ): Intent =
            Intent(context, SimpleEventActivity::class.java).apply {
                putExtra("mode", SimpleEventActivityViewModel.Mode.EDIT)
                putExtra("event_class_name", clazz)
                putExtra("event", event)
                putExtra("skin", skin)
            }
    }

    private val viewModel: SimpleEventActivityViewModel by viewModel()

    private lateinit var dateTimeView: DateTimeView
    private lateinit var content: FrameLayout
    private lateinit var deleteButtons: LinearLayout
    private lateinit var delete: GarvelinTextView
    private lateinit var addButtons: LinearLayout
    private lateinit var add: GarvelinButton
    private lateinit var connectSmartScale: GarvelinTextView
    private lateinit var eventBinder: EventBinder<*>

    /**
     * This is read from the intent on each access and defaults to false when the extra is absent.
     */
    private val overrideBackButton: Boolean
        get() = intent.getBooleanExtra("addEventBackButtonOverride", false)

    override fun getSkinnableChildren(): List<View> = listOf(findViewById(R.id.toolbar))

    override fun onBackPressed() {
        if (overrideBackButton) {
            startActivity(Intent(this, SelectAddEventActivity::class.java))
            // Finishing after starting the selection screen keeps this screen from staying on the
            // back stack beneath it.
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_event)
        dateTimeView = findViewById(R.id.dateTimeView)
        content = findViewById(R.id.content)
        deleteButtons = findViewById(R.id.deleteButtons)
        delete = findViewById(R.id.delete)
        addButtons = findViewById(R.id.addButtons)
        add = findViewById(R.id.add)
        connectSmartScale = findViewById(R.id.connectSmartScale)

        // This must come first, because every later view model getter in onCreate depends on state
        // taken from the intent.
        viewModel.setUp(intent)
        readAndApplySkin()
        setUpToolbarTitle(title = viewModel.getToolbarTitle(), isRedesign = isRedesign)
        dateTimeView.setDate(viewModel.getInitialDateTime())

        // The same binder instance is later handed to save, so the values entered in it are the
        // ones saved.
        eventBinder = viewModel.getContentView(this)
        content.addView(eventBinder)

        deleteButtons.visibility = viewModel.getDeleteButtonsVisibility()
        // The listener sits on the whole container, so a tap anywhere in it deletes, not only a
        // tap on the text.
        deleteButtons.setOnClickListener {
            viewModel.delete()
        }
        delete.text = viewModel.getDeleteButtonTitle()

        addButtons.visibility = viewModel.getAddButtonsVisibility()
        // The add button reuses the toolbar title as its label.
        add.text = viewModel.getToolbarTitle()
        add.setOnClickListener {
            save()
        }

        connectSmartScale.visibility = viewModel.getConnectSmartScaleVisibility()
        connectSmartScale.setOnClickListener {
            startActivity(viewModel.getSmartScaleIntent())
        }

        viewModel.action.observe(this) {
            when (it) {
                is SimpleEventActivityAction.Finish -> {
                    // The view model's intent is delivered to the caller's activity result before
                    // the screen closes.
                    setResult(Activity.RESULT_OK, it.intent)
                    finish()
                }
                SimpleEventActivityAction.InputValidated -> updateAfterValidation()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_event_menu, menu)
        menu.findItem(R.id.save_checkmark).apply {
            isVisible = viewModel.isMenuVisible()
            // The menu captures validity only when it is built, so updateAfterValidation calls
            // invalidateOptionsMenu to rebuild it.
            regulateEnabled(viewModel.isInputValid)
        }
        menu.findItem(R.id.add_more).apply {
            // This screen always hides the add-more item.
            isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.save_checkmark -> {
            save()
            true
        }
        else -> false
    }

    private fun save() {
        // The date is read at the moment of saving, so the latest picker choice is used.
        val date = dateTimeView.date
        viewModel.save(eventBinder, date)
    }

    private fun updateAfterValidation() {
        // The add button and the checkmark follow the same isInputValid flag and stay in step.
        add.isEnabled = viewModel.isInputValid
        invalidateOptionsMenu()
    }
}
