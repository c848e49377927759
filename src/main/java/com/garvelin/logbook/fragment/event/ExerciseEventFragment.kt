/*
 * Lets the user pick exercises to log, from a recent tab and a custom tab, each backed by its own
 * ExerciseCustomAdapter loaded from the database. When the search bar gains focus, the list
 * switches to a search adapter over the stock exercise names. Picking an item opens
 * EventConfirmationActivity with request code 5, and onActivityResult merges the returned exercise
 * into selectedExercises and moves it to the top of the lists. save then writes every selected
 * exercise with the event date. setUpList must run before updateSelection or
 * addExerciseToSelected, because both dereference the two adapters with !!.
 */
package com.garvelin.logbook.fragment.event

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.TextView
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.library.models.AddEvent
import com.garvelin.library.models.GKExerciseWrapperByName
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.adapter.event.ExerciseAllAdapter
import com.garvelin.logbook.adapter.event.ExerciseCustomAdapter
import com.garvelin.logbook.ui.SearchBarView
import com.garvelin.logbook.ui.event.SegmentedListView
import com.garvelin.ui.views.hideKeyboard
import com.segment.analytics.Properties
import java.sql.SQLException
import java.util.Date
import java.util.LinkedList
import java.util.Locale

class ExerciseEventFragment : BaseEventFragment(), SearchBarView.FocusChangedListener,
    SearchBarView.TextChangedListener, TextView.OnEditorActionListener, SearchBarView.SearchBarListener {
    companion object {
        var TAG: String = "Exercise"
        /**
         * Caps the recent tab at this many distinct exercise names.
         */
        private const val MAX_RECENTS: Int = 10
    }

    private var exerciseSearchAdapter: ExerciseAllAdapter? = null
    private var recentAdapter: ExerciseCustomAdapter? = null
    private var customAdapter: ExerciseCustomAdapter? = null
    /**
     * 0 means the recent tab and 1 the custom tab. It indexes tabs and is passed to
     * EventSource.getSourceStringByPosition for analytics.
     */
    private var selectedTab: Int = 0
    private lateinit var segmentedListView: SegmentedListView
    private var tabs: IntArray = intArrayOf(R.string.recent, R.string.custom)
    /**
     * Read once in onCreate and attached to every analytics event this fragment logs.
     */
    private var menuClosed: String? = null
    /**
     * Insertion-ordered, so save writes exercises in the order they were chosen. What counts as a
     * duplicate is decided by GKExerciseWrapperByName's equality.
     */
    private val selectedExercises: MutableSet<GKExerciseWrapperByName> = LinkedHashSet()
    private lateinit var stockExerciseNames: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        menuClosed = addEventInformation.menuClosedTime
        // The spread turns the resource array into the list that the search adapter and
        // filterGKExerciseByText read.
        stockExerciseNames = listOf(*resources.getStringArray(R.array.exercise_types))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_add_exercise, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        segmentedListView = view.findViewById(R.id.segmentedListView)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here because setUpList needs a context and the segmentedListView found in
        // onViewCreated.
        setUpList()
    }

    /**
     * Rebinds every search bar callback to this fragment and clears the button-mode and click
     * listeners that another event fragment may have set.
     */
    override fun updateSearchBar() {
        searchBarHost.searchBar.also {
            it.focusChangedListener = this@ExerciseEventFragment
            it.onTextChangedListener = this@ExerciseEventFragment
            it.setOnEditorActionListener(this@ExerciseEventFragment)
            it.searchBarListener = this@ExerciseEventFragment
            it.buttonModeListener = null
            it.setOnClickListener(null)
            it.setHint(String.format(getString(R.string.search_bar_hint), getTitle()))
        }
    }

    override fun textChanged(text: String) {
        // Refilters on each change. Before the first focus the adapter is still null, so nothing
        // is updated.
        val filteredExercises = filterGKExerciseByText(text)
        exerciseSearchAdapter?.updateData(filteredExercises)
    }

    override fun onBackPressed() {
        // In search mode the press goes to the activity; otherwise only search mode is turned off.
        if (searchBarHost.searchBar.searchMode) {
            activity?.onBackPressed()
        } else {
            searchModeListener.onSearchModeOff()
        }
    }

    override fun afterTextChanged(text: String) {
        // Nothing necessary
    }

    override fun onClearPressed() {
        // Nothing necessary
    }

    override fun onSearchButtonPressed() {
        // Nothing necessary
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Done and Search hide the keyboard and consume the action. Other actions return false so
        // default handling still runs.
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE,
            EditorInfo.IME_ACTION_SEARCH -> {
                hideKeyboard()
                true
            }

            else -> false
        }
    }

    override fun exitFromSearchMode() {
        searchBarHost.searchBar.also {
            it.resetSearchBar()
        }
        segmentedListView.also {
            it.exitFromSearchMode()
            // selectedTab restores whichever tab was active before search hid the segments.
            it.setSelectedSegment(tabs[selectedTab])
        }
        updateSaveIcon()
    }

    override fun updateListPadding(padding: Int) {
        segmentedListView.setPadding(0, 0, 0, padding)
    }

    override fun getTitle(): String? = getString(R.string.exercise)

    override fun updateSaveIcon() = addEventActions.onUpdateSaveIcon()

    override fun save(date: Date?) {
        // Each exercise goes through the private save, which reports its own failure, so one
        // failing write does not stop the rest.
        selectedExercises.forEach {
            val exercise: GKExercise = it.exercise
            save(exercise)
        }
    }

    override fun displayRequiredFieldError() = false

    override fun focusChanged(focused: Boolean) {
        // Losing focus does nothing here. Leaving search is handled by exitFromSearchMode.
        if (focused) {
            searchModeListener.onSearchModeOn()
            searchBarHost.searchBar.searchMode = true
            segmentedListView.hideSegments()
            // The search adapter is built once and reused on later focuses.
            if (exerciseSearchAdapter == null) {
                exerciseSearchAdapter = ExerciseAllAdapter(requireContext(), stockExerciseNames, object : ExerciseAllAdapter.AllExerciseItemSelectedListener {
                    override fun allExerciseItemSelected(exercise: GKExercise?) = startExerciseConfirmationScreen(exercise, EventConfirmationActivity.Mode.ADD)
                })
            }
            segmentedListView.setAdapter(exerciseSearchAdapter)
            segmentedListView.removeFooters()
            logSearchSelected()
        }
    }

    override fun getNumberOfSelectedItems() = selectedExercises.size

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 5 matches startExerciseConfirmationScreen. The editMode extra suppresses
        // selection analytics for edits.
        if (requestCode == 5 && data != null) {
            val editMode = data.getBooleanExtra("editMode", false)

            when (resultCode) {
                // Result 205 adds the exercise and immediately saves everything.
                205 -> {
                    if (!editMode) {
                        logSelectedEvent(EventSource.getSourceStringByPosition(selectedTab))
                    }
                    addExerciseToSelected(data)
                    addEventActions.onSaveAll()
                }
                // Result 204 adds the exercise, leaves search and returns to the recent tab.
                204 -> {
                    addExerciseToSelected(data)
                    if (!editMode) {
                        val mode = data.extras?.getSerializable("mode") as EventConfirmationActivity.Mode
                        // Position 2 is the source used when the confirmation was opened in ADD
                        // mode, which only the search adapter does.
                        logSelectedEvent(EventSource.getSourceStringByPosition(if (mode == EventConfirmationActivity.Mode.ADD) 2 else selectedTab))
                    }
                    searchModeListener.onSearchModeOff()
                    segmentedListView.setSelectedSegment(tabs[0])
                }
            }
        }
    }

    private fun updateSelection(button: CompoundButton?, isChecked: Boolean) {
        // The checkbox tag must hold the GKExercise. Otherwise the cast throws.
        val exercise = button!!.tag as GKExercise
        if (isChecked) {
            // add returns true only for a new entry, so re-checking an exercise that is already
            // selected logs nothing.
            if (selectedExercises.add(GKExerciseWrapperByName(exercise))) {
                logSelectedEvent(EventSource.getSourceStringByPosition(selectedTab), false)
            }
        } else {
            selectedExercises.remove(GKExerciseWrapperByName(exercise))
        }
        // isPressed is true only for a user tap, so programmatic check changes from the adapters
        // leave the macro counter alone.
        if (button.isPressed) {
            macroCounterUpdateListener.onUpdateMacroCounter(exercise, isChecked)
        }
        updateSaveIcon()
        // Only manually entered exercises appear in the custom list, while the recent list is
        // always updated.
        if (exercise.manuallyEnteredText) {
            customAdapter!!.updateSelection(exercise, isChecked)
            customAdapter!!.notifyDataSetChanged()
        }
        recentAdapter!!.updateSelection(exercise, isChecked)
        recentAdapter!!.notifyDataSetChanged()
    }

    private fun addExerciseToSelected(data: Intent) {
        if (data.hasExtra("exercise")) {
            val exercise = data.extras?.getParcelable<GKExercise>("exercise")!!
            // The counter is bumped only when the exercise was not already selected.
            if (!selectedExercises.contains(GKExerciseWrapperByName(exercise))) {
                macroCounterUpdateListener.onUpdateMacroCounter(exercise, true)
            }
            // A set keeps its existing equal element on add, so removing first replaces it with
            // the returned copy and moves it to the end of the order.
            selectedExercises.remove(GKExerciseWrapperByName(exercise))
            selectedExercises.add(GKExerciseWrapperByName(exercise))
            if (exercise.manuallyEnteredText)
            {
                customAdapter!!.also {
                    it.addExerciseToTop(exercise)
                    it.notifyDataSetChanged()
                }
            }
            // The event date follows the timestamp of the last confirmed exercise.
            addEventInformation.date = exercise.timestampGMT
            recentAdapter!!.also {
                it.addExerciseToTop(exercise)
                it.notifyDataSetChanged()
            }
        }
    }

    private fun setUpList() {
        class ClickListener(
            private val fragment: ExerciseEventFragment,
        ) : ExerciseCustomAdapter.ExerciseItemSelectedListener {
            override fun onCheckBoxChanged(button: CompoundButton?, isChecked: Boolean) = fragment.updateSelection(button, isChecked)

            override fun onCreateExerciseSelected(exercise: GKExercise?) {
                // A new exercise takes the current event date before the confirmation screen
                // opens.
                exercise!!.timestampGMT = addEventInformation.date
                startExerciseConfirmationScreen(exercise, EventConfirmationActivity.Mode.CREATE)
            }

            override fun onEditExerciseSelected(exercise: GKExercise?) {
                startExerciseConfirmationScreen(exercise, EventConfirmationActivity.Mode.EDIT_NO_DELETE)
            }
        }

        val clickListener = ClickListener(this@ExerciseEventFragment)

        recentAdapter = ExerciseCustomAdapter(
            requireContext(),
            clickListener,
            true,
            getSavedExerciseItems(true)
        )
        customAdapter = ExerciseCustomAdapter(
            requireContext(),
            clickListener,
            false,
            getSavedExerciseItems(false)
        )

        // Each segment tap swaps in the matching adapter. The footer is considered only on the
        // recent tab.
        with(segmentedListView) {
            init(
                tabs,
                R.string.recent,
                recentAdapter
            ) { selectedTextResId ->
                removeFooters()
                if (selectedTextResId == R.string.recent) {
                    setAdapter(recentAdapter)
                    visibility = View.VISIBLE
                    selectedTab = 0
                    val addType = AddEvent.Type.EXERCISE
                    // Shown only when shouldShowFooter accepts the recent adapter for exercise
                    // events.
                    if (shouldShowFooter(recentAdapter!!, addType)) {
                        showFooter(segmentedListView, addType)
                    }
                } else {
                    selectedTab = 1
                    setAdapter(customAdapter)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Both tabs read rows newest first by updatedAt and skip soft-deleted ones. The custom tab
     * also requires manuallyEnteredText.
     */
    private fun getSavedExerciseItems(isForRecents: Boolean): MutableList<ExerciseCustomAdapter.CheckedExerciseItem> {
        val items = LinkedList<ExerciseCustomAdapter.CheckedExerciseItem>()
        val databaseHelper = DatabaseHelper.getHelper(requireContext())
        val exerciseList: List<GKExercise>? = try {
            val exerciseBuilder = databaseHelper.exerciseDao.queryBuilder()
            if (isForRecents) {
                exerciseBuilder.orderBy("updatedAt", false).where()
                    .eq("softDeleted", false)
            } else {
                exerciseBuilder.orderBy("updatedAt", false).where()
                    .eq("manuallyEnteredText", true).and()
                    .eq("softDeleted", false)
            }
            exerciseBuilder.query()
        } catch (e: SQLException) {
            logger.e("Error while building exercise list", e)
            null
        }
        // Keeps the first, and so the newest, row per name. For example, rows A, B, A, C become A,
        // B, C. Each row is checked if any selected exercise has the same name.
        for (exercise in exerciseList.orEmpty()) {
            var duplicate = false
            if (items.isNotEmpty()) {
                for (exerciseItem in items) {
                    if (exerciseItem.exercise!!.name == exercise.name) {
                        duplicate = true
                        break
                    }
                }
            }
            if (duplicate.not()) {
                items.add(
                    ExerciseCustomAdapter.CheckedExerciseItem(
                        exercise,
                        selectedExercises.any { it.exercise.name == exercise.name })
                )
            }
            // Only recents stop at the cap. The custom list keeps every distinct name.
            if (isForRecents && items.size == MAX_RECENTS) {
                break
            }
        }
        return items
    }

    private fun save(inputExercise: GKExercise): Boolean {
        // A set guid is cleared before writing.
        if (inputExercise.isGuidSet) {
            inputExercise.guid = ""
        }
        // Returns true after createOrUpdate and onEventAdded succeed. An SQLException is logged,
        // reported through onSaveError and returns false.
        return try {
            inputExercise.timestampGMT = addEventInformation.date
            databaseHelper.createOrUpdate(activity, inputExercise)
            addEventActions.onEventAdded(inputExercise)
            true
        } catch (exception: SQLException) {
            logger.e(exception.message)
            addEventActions.onSaveError()
            false
        }
    }

    private fun startExerciseConfirmationScreen(inputExercise: GKExercise?, mode: EventConfirmationActivity.Mode?) {
        // The selected count and the event date go along with the exercise and mode. The result
        // returns through onActivityResult with code 5.
        val intent = Intent(activity, EventConfirmationActivity::class.java).apply {
            putExtra("event", inputExercise)
            putExtra("mode", mode)
            putExtra("selected_exercise_count", selectedExercises.size)
            putExtra("date", addEventInformation.date)
            putExtra("skin", skin)
        }
        startActivityForResult(intent, 5)
    }

    // Keeps the stock names having a word that starts with any word of the query
    private fun filterGKExerciseByText(text: String): List<String> {
        // Both sides are uppercased with the default locale. For example, "bench pr" splits into
        // BENCH and PR, and "Bench Press" matches on BENCH. Empty text splits into one empty part,
        // which every word starts with, so all names are kept.
        val upperCaseText = text.uppercase(Locale.getDefault())
        val textParts = upperCaseText.split(" ")
        val filteredList = mutableListOf<String>()
        exercises@ for (exerciseName in stockExerciseNames) {
            val nameParts = exerciseName.uppercase(Locale.getDefault()).split(" ")
            for (textPart in textParts) {
                for (namePart in nameParts) {
                    if (namePart.startsWith(textPart)) {
                        filteredList.add(exerciseName)
                        // The labeled continue adds each name at most once, however many words
                        // match.
                        continue@exercises
                    }
                }
            }
        }
        return filteredList
    }

    private fun hideKeyboard() {
        // Does nothing when no view has focus.
        activity?.currentFocus?.also {
            it.hideKeyboard()
        }
    }

    private fun logSelectedEvent(source: String, isCustom: Boolean = true) {
        // The custom-creation event is logged only from the custom tab, and updateSelection
        // suppresses it by passing false.
        if (selectedTab == 1 && isCustom) {
            EventLogging.logEvent(
                AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_EXERCISE,
                EventProperty.RADIAL_MENU_TIMESTAMP,
                menuClosed
            )
        }
        EventLogging.logEvent(
            AnalyticsEvent.ADD_EVENT_SELECTED_EXERCISE,
            Properties().apply {
                put(EventProperty.RADIAL_MENU_TIMESTAMP.toString(), menuClosed)
                put(EventProperty.SOURCE_LOWERCASE.toString(), source)
            }
        )
    }

    /**
     * Logged each time the search bar gains focus, with the source fixed to "exercise".
     */
    private fun logSearchSelected() {
        EventLogging.logEvent(
            AnalyticsEvent.ADD_EVENT_SEARCHED_ITEM,
            Properties().apply {
                put(EventProperty.RADIAL_MENU_TIMESTAMP.toString(), menuClosed)
                put(EventProperty.SOURCE_LOWERCASE.toString(), "exercise")
            }
        )
    }
}
