/*
 * Runs the food step of event entry: it lists the user's stored foods under recent, frequent and
 * custom tabs, gathers the foods the user picks into one selection set, and saves that set as food
 * events. Recent and custom lists come from local database queries, which are de-duplicated and
 * capped. The frequent list comes from a server task whose results are matched to local rows.
 * Foods can also arrive from the search, barcode, speech and confirm screens through
 * onActivityResult, and from the launching intent. Every path feeds selectedFoods, which is shared
 * with every adapter and written out by save().
 */
package com.garvelin.logbook.fragment.event

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.food.FoodSearchResultItem
import com.garvelin.data.models.food.FrequentsListModel
import com.garvelin.data.util.isFromUsa
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.models.AddEvent
import com.garvelin.library.models.GKFoodWrapperByName
import com.garvelin.library.servertasks.FrequentFoodListTask
import com.garvelin.library.ui.InputDialogView
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.AddFoodSpeechActivity
import com.garvelin.logbook.activity.event.BarcodeScannerActivity
import com.garvelin.logbook.activity.event.ConfirmFoodActivity
import com.garvelin.logbook.activity.event.CustomFoodActivity
import com.garvelin.logbook.activity.event.FoodSearchActivity
import com.garvelin.logbook.adapter.event.AddEventFoodAdapter
import com.garvelin.logbook.flows.foodVoiceSearchFlow
import com.garvelin.logbook.ui.SearchBarView
import com.garvelin.logbook.ui.event.SegmentedListView
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.networking.ApiListener
import com.garvelin.ui.utils.isRedesign
import com.garvelin.ui.views.hideKeyboard
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import com.garvelin.util.NetworkUtil
import com.j256.ormlite.stmt.QueryBuilder
import com.segment.analytics.Properties

import flow.FlowCoordinator

import java.sql.SQLException
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashSet

import app.preferences.AppPreferences


/**
 * The fragment is its own edit-click and checkbox listener, so every adapter reports back to
 * onEditFoodClick and checkBoxClicked.
 */
class FoodEventFragment : BaseEventFragment(), AddEventFoodAdapter.EditFoodClick,
    AddEventFoodAdapter.OnCheckBoxChecked {

    companion object {
        /**
         * Source value sent to logFoodSelectedEvent when a food comes back from the text search or
         * barcode screens rather than from a tab.
         */
        private const val FOOD_DATABASE: String = "food_database"
        /**
         * Cap applied by trimRecentsList to both the recent and custom lists. When GKConfig.isCro
         * is true, MAX_RECENTS_CRO applies instead.
         */
        private const val MAX_RECENTS: Int = 50
        private const val MAX_RECENTS_CRO: Int = 35
        /**
         * Page size for showMoreRecents. With 23 recents, the pages cover 0–9, 10–19 and 20–22.
         */
        private const val RECENTS_PAGE_ITEM_COUNT: Int = 10
        /**
         * A food whose externalId equals this value opens the carb-entry dialog instead of the
         * confirm screen. At save time it is replaced by a new nameless food that carries only its
         * carbs.
         */
        var QUICK_CARB_IDENTIFIER = "QuickCarbs"
        var TAG: String = "Food"
    }

    private lateinit var segmentedListView: SegmentedListView
    private lateinit var progressBar: ProgressBar
    private lateinit var showMoreButton: View

    /**
     * Single selection shared by reference with all four adapters. Its insertion order is the
     * order saveSelectedFoods writes the foods.
     */
    private var selectedFoods: MutableSet<GKFoodWrapperByName> = LinkedHashSet()

    private var recentAdapter: AddEventFoodAdapter? = null
    private var frequentAdapter: AddEventFoodAdapter? = null
    private var customAdapter: AddEventFoodAdapter? = null

    // Lists
    private val pagedRecents: MutableList<GKFood> = ArrayList<GKFood>()
    /**
     * Full de-duplicated recent list, newest first. pagedRecents is the prefix of it currently
     * shown.
     */
    private var allRecents: MutableList<GKFood> = ArrayList<GKFood>()

    /**
     * Index into allRecents where the next page starts, not a page number. It moves forward by up
     * to RECENTS_PAGE_ITEM_COUNT on each showMoreRecents call.
     */
    private var currentRecentPage: Int = 0

    /**
     * Last tab marker: 0 for recent, 1 for custom, 3 for frequent. It is passed to
     * EventSource.getSourceStringByPosition for logging, and it picks the tab to restore when the
     * frequent tab cannot load.
     */
    private var selected: Int = 0

    /**
     * Drives the progress bar on the frequent tab. It is set while FrequentFoodListTask runs and
     * cleared on success or error.
     */
    private var loadingFrequents: Boolean = true
    /**
     * Set only after a successful frequent fetch. Until then, each visit to the frequent tab
     * starts a new fetch.
     */
    private var frequentsFromServer: Boolean = false
    /**
     * Set when the barcode scanner is chosen and forwarded to every later search launch. A text
     * search started before any scan sends null.
     */
    private var barcodeScannerTimestamp: String? = null

    /**
     * The string resource ids double as segment tags. tabs[0] is the recent tab, which most flows
     * return to after a food is added.
     */
    private var tabs: IntArray = intArrayOf(
        R.string.recent,
        R.string.frequent,
        R.string.custom
    )

    override fun getTitle(): String? {
        return getString(R.string.food)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        segmentedListView = view.findViewById(R.id.segmentedListView)
        progressBar = view.findViewById(R.id.progressBar)
    }

    /**
     * Also inflates the show-more footer here, so showMoreButton exists before setUpList adds or
     * removes it as a list footer.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_add_food,
            container, false
        )

        showMoreButton = inflater.inflate(R.layout.view_show_more, container, false)
        showMoreButton.setOnClickListener { showMoreRecents() }

        return view
    }

    /**
     * setUpList must run before getFrequents. Otherwise frequentAdapter is still null when the
     * fetch succeeds, and onSuccess drops the results through its safe call.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpList()
        getFrequents()

        // Foods passed in the launching activity's "food" extra are preselected at start-up, with
        // isStartedNotInResumed set to true for the macro counter.
        val startedFromExternalStart = requireActivity().intent
        updateFoodFromSpeech(startedFromExternalStart, true)

        readAndApplySkin()
    }

    /**
     * Any result that carries data, other than a search or barcode result, adds its food to the
     * selection before the branches below run;
     * the date is taken from the food only when the result code is 204.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null && requestCode != 34 && requestCode != 37) {
            addFoodToSelected(data, resultCode == 204)
            // Request code 6 is the confirm or custom food screen started by
            // goToConfirmFoodActivity and goToCustomFoodActivity. On 204, the food's own timestamp
            // has already become the event date above.
            if (requestCode == 6 && resultCode == 204) {
                logFoodSelectedEvent(BaseEventFragment.EventSource.getSourceStringByPosition(selected))
                segmentedListView.setSelectedSegment(tabs[0])
            } else if (requestCode == 6 && resultCode == 205) {
                // On result 205 the food is already selected above without taking its date, and
                // the whole selection is saved at once.
                addEventActions.onSaveAll()
            } else if (requestCode == 38 && resultCode == 200) {
                // Request 38 is the speech or voice-search flow. Its returned food list is merged
                // into the selection and the macro counter.
                updateFoodFromSpeech(data)
            }
        }
        // Request 34 is the text search and 37 is the barcode scanner. Their results are handled
        // only here, because the first block skips them.
        if (requestCode == 34 || requestCode == 37) {
            if (resultCode == 206) {
                // Result 206 from a search opens an empty custom food form and moves the list back
                // to the recent tab.
                goToCustomFoodActivity()
                segmentedListView.setSelectedSegment(tabs[0])
            } else if (resultCode == 200 && data != null) {
                val extras = data.extras
                var foodFromReturnedIntent: GKFood? = null
                if (extras != null) {
                    foodFromReturnedIntent = extras.getParcelable("food")
                }
                // The non-null assertion and cast require both a "food" parcelable and a
                // "foodSearchItem" extra on a 200 result. If either is missing, this throws.
                goToConfirmFoodActivity(
                    foodFromReturnedIntent!!,
                    extras?.get("foodSearchItem") as FoodSearchResultItem
                )
            } else if (resultCode == 204) {
                // Result 204 selects the food and adopts its timestamp as the event date. Result
                // 205 below selects it without the date and saves everything.
                if (data != null) {
                    addFoodToSelected(data, true)
                }
                logFoodSelectedEvent(FOOD_DATABASE)
                segmentedListView.setSelectedSegment(tabs[0])
            } else if (resultCode == 205) {
                if (data != null) {
                    addFoodToSelected(data)
                }
                logFoodSelectedEvent(FOOD_DATABASE)
                addEventActions.onSaveAll()
            }
        }
    }

    /**
     * Builds the three tab adapters around the same selectedFoods set. Only the frequent adapter
     * starts empty, because getFrequents fills it asynchronously.
     */
    private fun setUpList() {
        buildRecentsList()

        // When GKConfig.isCro is true, the recent adapter gets the whole capped list instead of
        // the paged prefix.
        val recents = if (GKConfig.isCro(requireContext())) allRecents else pagedRecents

        recentAdapter = AddEventFoodAdapter(
            requireActivity(),
            selectedFoods,
            recents,
            this,
            this,
            AddEventFoodAdapter.FoodType.RECENT
        )
        customAdapter = AddEventFoodAdapter(
            requireActivity(),
            selectedFoods,
            buildCustomList(),
            this,
            this,
            AddEventFoodAdapter.FoodType.CUSTOM
        )
        frequentAdapter = AddEventFoodAdapter(
            requireActivity(),
            selectedFoods,
            null,
            this,
            this,
            AddEventFoodAdapter.FoodType.FREQUENT
        )

        // The initial adapter is a separate RECENT instance. recentAdapter is installed only when
        // the segment listener fires for the recent tag.
        segmentedListView.init(
            tabs,
            R.string.recent,
            AddEventFoodAdapter(
                requireActivity(),
                selectedFoods,
                recents,
                this,
                this,
                AddEventFoodAdapter.FoodType.RECENT
            )
        ) { tag ->
            segmentedListView.removeFooters()
            if (tag == R.string.recent) {
                selected = 0
                segmentedListView.setAdapter(recentAdapter)

                // The show-more footer appears while some recents are still unpaged. With 23
                // recents and 10 shown, the sizes differ, so the footer is added.
                if (allRecents.size != pagedRecents.size) {
                    segmentedListView.addFooterView(showMoreButton, true)
                }
                progressBar.visibility = View.GONE
                // The non-null assertion relies on setUpList having created recentAdapter before
                // any tab switch.
                if (shouldShowFooter(recentAdapter!!, AddEvent.Type.FOOD)) {
                    showFooter(segmentedListView, AddEvent.Type.FOOD)
                }
            } else if (tag == R.string.frequent) {
                // Make sure there's a connection available first.
                val context = requireContext()
                // Frequent foods need the network. Without it, a dialog is shown and the previous
                // tab is restored at once.
                runOrShowNoConnectionDialog(
                    context,
                    Runnable {
                        if (!frequentsFromServer) {
                            getFrequents()
                            loadingFrequents = true
                        }
                        if (loadingFrequents) {
                            progressBar.visibility = View.VISIBLE
                        }
                        segmentedListView.setAdapter(frequentAdapter)
                        // Marker 3 is what the fallback below checks against. Only marker 1
                        // restores the custom tab; any other value restores the recent tab.
                        selected = 3
                    },
                    // If there's no connection, reset the selection to the previous tab.
                    Runnable {
                        // Example: with selected equal to 1 (custom), tabs[2] is reselected; with
                        // 0 or 3, tabs[0] is reselected.
                        segmentedListView.setSelectedSegment(
                            tabs[if (selected == 1) 2 else 0]
                        )
                    }
                )
            } else {
                // Any tag other than recent or frequent is treated as the custom tab.
                segmentedListView.setAdapter(customAdapter)
                selected = 1
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Loads every food that is not soft-deleted, newest updatedAt first. It then de-duplicates and
     * caps the list, and fills the first page of pagedRecents.
     */
    private fun buildRecentsList() {
        try {
            val recentList = getDatabaseHelper().getFoodDao().queryBuilder()
                .orderBy("updatedAt", false).where().eq("softDeleted", false).query()
            // On SQLException, allRecents keeps its previous contents, which start as an empty
            // list, and paging works on that.
            allRecents = recentList
        } catch (e: SQLException) {
            logger.e("Error building recent foods list", e)
        }

        // Trimming happens before paging, so the pages and the show-more check see only unique,
        // capped entries.
        trimRecentsList(allRecents)

        // Show 10 items on the first load.
        showMoreRecents()
    }

    /**
     * Custom foods are the rows with manuallyEnteredText set and not soft-deleted, newest first.
     * They go through the same trim and cap as recents, and an empty list is returned if the query
     * fails.
     */
    private fun buildCustomList(): MutableList<GKFood> {
        var customList: MutableList<GKFood> = ArrayList<GKFood>()
        try {
            val queryBuilder: QueryBuilder<GKFood, String> =
                getDatabaseHelper().getFoodDao().queryBuilder()

            queryBuilder.orderBy("updatedAt", false).where()
                .eq("manuallyEnteredText", true).and()
                .eq("softDeleted", false)

            customList = queryBuilder.query()
        } catch (e: SQLException) {
            logger.e("Error building recent foods list", e)
        }

        trimRecentsList(customList)

        return customList
    }

    /**
     * Make sure recents list items are unique by name.
     *
     * @param list The list to trim
     */
    private fun trimRecentsList(list: MutableList<GKFood>) {
        // Works in place. Because both callers sort by updatedAt descending, the newest food with
        // a given name is kept and older ones are dropped.
        val trimmed = HashMap<String?, Boolean?>()

        var i = 0
        while (i < list.size) {
            val food = list[i]

            // Remove from list if already in trimmed list, has no name or is a FatSecret food.
            if (trimmed.containsKey(food.name)
                || food.name == null
                || food.name.isNullOrBlank()
                || food.isFatSecretFood()
            ) {
                // The index is not advanced after a removal, because the next element has shifted
                // into slot i.
                list.removeAt(i)
            } else {
                trimmed.put(food.name, true)
                i++
            }
        }

        // Limit the size of the recents list.
        var maxRecents = MAX_RECENTS
        // Example: 60 unique names shrink to 50, or to 35 when GKConfig.isCro is true.
        if (GKConfig.isCro(requireContext())) {
            maxRecents = MAX_RECENTS_CRO
        }
        // Removing at index maxRecents each time strips the tail until exactly maxRecents items
        // remain.
        while (list.size > maxRecents) {
            list.removeAt(maxRecents)
        }
    }

    // Pagination codes for Recents table
    private fun showMoreRecents() {
        // Example: with 23 recents and currentRecentPage at 20, endIndex is 23, so the last three
        // items are appended.
        val endIndex = Math.min(
            currentRecentPage + RECENTS_PAGE_ITEM_COUNT,
            allRecents.size
        )
        val newPage: MutableList<GKFood> =
            allRecents.subList(currentRecentPage, endIndex)
        pagedRecents.addAll(newPage)

        // On the first call the adapter does not exist yet, since buildRecentsList runs before the
        // adapters are built. Later pages are also pushed into recentAdapter.
        if (currentRecentPage != 0) {
            recentAdapter?.populateItems(newPage)
        }
        // Once every recent is shown, the show-more footer is removed so it cannot request an
        // empty page.
        if (allRecents.size == pagedRecents.size) {
            segmentedListView.removeFooters()
        }
        currentRecentPage = endIndex
    }

    /**
     * Asynchronous fetch. The listener callbacks update the loading flag and progress bar, and on
     * success fill frequentAdapter and set frequentsFromServer.
     */
    private fun getFrequents() {
        FrequentFoodListTask(requireContext()).execute(object :
            ApiListener<List<FrequentsListModel.FrequentFoodModel>>() {
            public override fun onPreExecute() {
                loadingFrequents = true
            }

            public override fun onError(error: Throwable?) {
                logger.e(error!!.message)
                loadingFrequents = false
                progressBar.visibility = View.GONE
            }

            // Server entries are turned into local GKFood rows before display. Entries with no
            // matching row are skipped in getFrequentFoodsFromResult.
            public override fun onSuccess(frequentsList: List<FrequentsListModel.FrequentFoodModel>) {
                val foodList = getFrequentFoodsFromResult(frequentsList)
                loadingFrequents = false
                progressBar.visibility = View.GONE
                frequentAdapter?.populateItems(foodList)
                frequentsFromServer = true
            }
        })
    }

    /**
     * Returns local foods ordered by server count, highest first. Example: counts 3 and 7 yield
     * the count-7 food first.
     */
    fun getFrequentFoodsFromResult(frequentsList: List<FrequentsListModel.FrequentFoodModel>): List<GKFood> {
        val formattedFoodList: MutableList<GKFood> = ArrayList<GKFood>()

        // The comparator subtracts model1's count from model2's, which gives descending order.
        Collections.sort(
            frequentsList,
            Comparator { model1: FrequentsListModel.FrequentFoodModel, model2: FrequentsListModel.FrequentFoodModel -> model2.getCount() - model1.getCount() })

        for (wrappedFood in frequentsList) {
            val foodGuid: String = wrappedFood.getGuid()
            val gkFood = getGkFoodByGuid(foodGuid)
            // A guid with no local row, or a failed lookup, is left out silently. The result can
            // therefore be shorter than the server list.
            if (gkFood != null) {
                formattedFoodList.add(gkFood)
            }
        }

        return formattedFoodList
    }

    /**
     * Looks up a food by its _id column. It returns null both when no row matches and when the
     * query throws SQLException, which is only logged.
     */
    private fun getGkFoodByGuid(foodGuid: String): GKFood? {
        try {
            val queryBuilder: QueryBuilder<GKFood, String> =
                getDatabaseHelper().getFoodDao().queryBuilder()
            queryBuilder.orderBy("updatedAt", false).where().eq("_id", foodGuid)
            return queryBuilder.queryForFirst()
        } catch (e: SQLException) {
            logger.e(e.message)
        }
        return null
    }


    /**
     * Runs action immediately when a network is available. Otherwise it shows a non-cancelable
     * dialog whose try-again button repeats this whole check, and whose continue button just
     * closes it.
     */
    private fun runOrShowNoConnectionDialog(context: Context, action: Runnable, onCancel: Runnable?) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            action.run()
        } else {
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.we_are_sorry))
                .setMessage(getString(R.string.you_need_network_to_continue))
                .setNegativeButton(getString(R.string.try_again)) { dialog: DialogInterface?, id: Int -> runOrShowNoConnectionDialog(context, action, onCancel) }
                .setPositiveButton(getString(R.string.continue_text), null)
                .setCancelable(false)
                .show()

            // onCancel runs right after the dialog is shown, not when the user dismisses it.
            // Callers see the fallback immediately.
            onCancel?.run()
        }
    }

    /**
     * Logs an analytics event for opening search, always with the radial menu close time. For the
     * scanner, it also stamps barcodeScannerTimestamp before the launch reads it.
     */
    private fun logSearchSelected(selectedScanner: Boolean) {
        val properties = Properties()
        val radialMenuTimestamp = addEventInformation.menuClosedTime
        properties.put(
            EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP.toString(),
            radialMenuTimestamp
        )
        // onBarcodeClick calls this before startSearchByTextOrBarcode, so the new timestamp is
        // already in the field when the intent is built.
        if (selectedScanner) {
            barcodeScannerTimestamp = DateUtil.formatDateAsISO8601GmtString(Date())
            properties.put(
                EventLoggingConstants.EventProperty.BARCODE_SCANNER_START_TIMESTAMP
                    .toString(), barcodeScannerTimestamp
            )
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.ADD_EVENT_ACCESSED_SCANNER, properties
            )
        } else {
            properties.put(
                EventLoggingConstants.EventProperty.SOURCE_LOWERCASE.toString(), "food"
            )
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.ADD_EVENT_SEARCHED_ITEM, properties
            )
        }
    }

    /**
     * Manually entered foods open CustomFoodActivity and others open ConfirmFoodActivity. Both are
     * started in edit mode under request 6, so their result comes back to the request-6 branch of
     * onActivityResult.
     */
    private fun goToConfirmFoodActivity(foodFromReturnedIntent: GKFood, searchResult: FoodSearchResultItem?) {
        val intent = Intent(
            requireContext(),
            if (foodFromReturnedIntent.manuallyEnteredText) CustomFoodActivity::class.java else ConfirmFoodActivity::class.java
        )
        intent.putExtra("food", foodFromReturnedIntent)
        intent.putExtra("foodSearchItem", searchResult)
        intent.putExtra("date", addEventInformation.date)
        intent.putExtra(
            "selected_items_count", addEventInformation.numberOfSelectedItems
        )
        intent.putExtra("from_quick_add", true)
        intent.putExtra("editMode", true)
        // Tells the screen whether an equal wrapper is already in selectedFoods, using
        // GKFoodWrapperByName equality.
        intent.putExtra("item_already_selected",
                selectedFoods.contains(GKFoodWrapperByName(foodFromReturnedIntent)))
        intent.putExtra("skin", skin)
        startActivityForResult(intent, 6)
    }

    /**
     * Opens an empty custom food form, not in edit mode, under request 6.
     */
    private fun goToCustomFoodActivity() {
        val intent = Intent(requireContext(), CustomFoodActivity::class.java)
        intent.putExtra(
            "selected_items_count", addEventInformation.numberOfSelectedItems
        )
        intent.putExtra("editMode", false)
        intent.putExtra("date", addEventInformation.date)
        intent.putExtra(
            "radial_menu_closed_date", addEventInformation.menuClosedTime
        )
        intent.putExtra("skin", skin)
        startActivityForResult(intent, 6)
    }

    /**
     * With setDate true, the food's timestamp becomes the event date. It then puts the food into
     * the selection and pushes it to the top of the recent list, and of the custom list if it was
     * entered manually.
     */
    private fun addFoodToSelected(food: GKFood, setDate: Boolean) {
        if (setDate) {
            addEventInformation.date = food.timestampGMT
        }

        // A LinkedHashSet keeps an existing equal element on add. Removing first makes the set
        // hold this food instance and moves it to the end of the save order.
        if (selectedFoods.contains(GKFoodWrapperByName(food))) {
            selectedFoods.remove(GKFoodWrapperByName(food))
        }
        selectedFoods.add(GKFoodWrapperByName(food))

        if (food.manuallyEnteredText) {
            customAdapter!!.addItemToTop(food)
        }
        recentAdapter!!.addItemToTop(food)
    }

    /**
     * Reads the food from the intent's "food" extra. The call does nothing when that extra is
     * missing.
     */
    private fun addFoodToSelected(intent: Intent, setDate: Boolean = false) {
        val food = getFoodFromIntent(intent)
        if (food != null) {
            addFoodToSelected(food, setDate)
        }
    }

    /**
     * Each food in the "food" list extra is selected without changing the event date, and is
     * counted into the macro counter. A missing list is treated as empty.
     */
    private fun updateFoodFromSpeech(intent: Intent, isStartedNotInResumed: Boolean = false) {
        val foodList = intent
            .getParcelableArrayListExtra<GKFood>("food") ?: ArrayList<GKFood>()
        for (food in foodList) {
            addFoodToSelected(food, false)
            updateMacroCounter(food, true, isStartedNotInResumed)
        }
        // Footers are cleared before switching to the recent tab.
        segmentedListView.removeFooters()
        segmentedListView.setSelectedSegment(tabs[0])
    }

    private fun getFoodFromIntent(intent: Intent): GKFood? {
        val extras = intent.extras
        var foodFromReturnedIntent: GKFood? = null
        if (extras != null) {
            foodFromReturnedIntent = extras.getParcelable("food")
        }
        return foodFromReturnedIntent
    }

    /**
     * Used by the carb dialog. A non-null date overrides the event date, and the recent adapter's
     * existing row is updated rather than a new row being pushed to the top.
     */
    private fun addFoodToSelected(selectedFood: GKFood, today: Date?) {
        if (today != null) {
            addEventInformation.date = today
        }

        selectedFoods.remove(GKFoodWrapperByName(selectedFood))
        selectedFoods.add(GKFoodWrapperByName(selectedFood))

        // Non-null assertion: this requires recentAdapter, which setUpList creates.
        recentAdapter!!.updateItem(selectedFood, true)
    }

    /**
     * Wires the search bar in button mode. The voice button depends on the phone language and the
     * barcode button on the stored user, and each click leads to a request code handled in
     * onActivityResult.
     */
    private fun setUpListeners() {
        searchBarHost.searchBar.setToButtonMode(
            shouldShowVoiceSearchInSearchBar(),
            shouldShowBarcodeSearchInSearchBar()
        )
        searchBarHost.searchBar.buttonModeListener = object : SearchBarView.ButtonModeListener {
                public override fun onSearchClick() {
                    logSearchSelected(false)
                    startSearchByTextOrBarcode(
                        FoodSearchActivity::class.java,
                        34
                    )
                }

                public override fun onMicrophoneClick() {
                    // Without RECORD_AUDIO, the tap only asks for the permission, and the user
                    // must tap the microphone again afterwards.
                    if (PermissionsUtil.hasPermissions(
                            activity,
                            arrayOf(Manifest.permission.RECORD_AUDIO)
                        )
                    ) {
                        if (this@FoodEventFragment.isRedesign) {
                            val voiceSearchFlow = requireContext().foodVoiceSearchFlow(
                                skin
                            )
                            // Both voice paths use request 38, so their results go through
                            // updateFoodFromSpeech in onActivityResult.
                            FlowCoordinator.startForResult(
                                voiceSearchFlow,
                                requireActivity(),
                                38
                            )

                        } else {
                            val speechIntent = Intent(
                                context,
                                AddFoodSpeechActivity::class.java
                            )
                            startActivityForResult(
                                speechIntent, 38
                            )
                        }
                    } else {
                        PermissionsUtil.checkMicrophonePermission(requireActivity())
                    }
                }

                public override fun onBarcodeClick() {
                    logSearchSelected(true)
                    startSearchByTextOrBarcode(
                        BarcodeScannerActivity::class.java,
                        37
                    )
                }
            }
    }

    /**
     * The target screen opens only when a network is available. No fallback runs if it is not.
     */
    private fun startSearchByTextOrBarcode(
        activityClass: Class<out AppCompatActivity?>,
        activityCode: Int
    ) {
        runOrShowNoConnectionDialog(
            requireContext(),
            Runnable {
                val intent = Intent(context, activityClass)
                intent.putExtra(
                    "date",
                    addEventInformation.date
                )
                intent.putExtra(
                    "selected_items_count",
                    addEventInformation.numberOfSelectedItems
                )
                intent.putExtra(
                    "ae_radial_menu_timestamp",
                    addEventInformation.menuClosedTime
                )
                // Example: a text search after a barcode scan carries the scan's timestamp, while
                // one before any scan carries null.
                intent.putExtra("barcode_scanner_start_timestamp", barcodeScannerTimestamp)

                intent.putExtra("skin", skin)

                startActivityForResult(intent, activityCode)
            },
            null
        )
    }

    /**
     * Passes the change to macroCounterUpdateListener. isAdding set to false means the food is
     * being removed from the totals.
     */
    private fun updateMacroCounter(
        selectedFood: GKFood,
        isAdding: Boolean,
        isStartedNotInResumed: Boolean = false
    ) {
        macroCounterUpdateListener.onUpdateMacroCounter(selectedFood, isAdding, isStartedNotInResumed)
    }

    override fun exitFromSearchMode() {
    }

    // Handle when the user clicks on a food name to modify it.
    override fun onEditFoodClick(food: GKFood?) {
        // A null food means a new custom food is requested. Quick-carb foods open the carb dialog,
        // and all other foods open the confirm screen without a search item.
        if (food != null) {
            if (food.externalId != null && food.externalId
                == QUICK_CARB_IDENTIFIER
            ) {
                showQuickCarbDialog(food)
            } else {
                goToConfirmFoodActivity(food, null)
            }
        } else {
            goToCustomFoodActivity()
        }
    }

    /**
     * Keeps the selection, the three adapters, the save icon and the macro counter consistent for
     * one checkbox toggle.
     */
    override fun checkBoxClicked(selectedFood: GKFood, isAdding: Boolean) {
        if (isAdding) {
            // Every check assigns a fresh guid from DatabaseHelper.getNewGuid, so the food carries
            // a new guid before it can be saved.
            selectedFood.guid = DatabaseHelper.getNewGuid()
            // The selection event is logged only on the first add of an equal wrapper, so
            // re-checking an already selected food is not logged again.
            if (!this.selectedFoods.contains(GKFoodWrapperByName(selectedFood))) {
                logFoodSelectedEvent(BaseEventFragment.EventSource.getSourceStringByPosition(selected))
            }
            selectedFoods.add(GKFoodWrapperByName(selectedFood))
        } else {
            selectedFoods.remove(GKFoodWrapperByName(selectedFood))
        }
        refreshItems(selectedFood, isAdding)
        updateSaveIcon()
        updateMacroCounter(selectedFood, isAdding)
    }

    /**
     * The custom adapter is touched only for manually entered foods. The recent and frequent
     * adapters are always updated, so both must already exist.
     */
    private fun refreshItems(selectedFood: GKFood, isAddingMode: Boolean) {
        if (selectedFood.manuallyEnteredText) {
            customAdapter!!.updateItem(selectedFood, isAddingMode)
        }
        recentAdapter!!.updateItem(selectedFood, isAddingMode)
        frequentAdapter!!.updateItem(selectedFood, isAddingMode)
    }

    /**
     * Logs the food-selected analytics event with the radial menu close time and the given source.
     * The source may be a tab source string or FOOD_DATABASE.
     */
    private fun logFoodSelectedEvent(action: String?) {
        val properties = Properties()
        val radialMenuTimestamp = addEventInformation.menuClosedTime
        properties.put(
            EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP.toString(),
            radialMenuTimestamp
        )
        properties.put(EventLoggingConstants.EventProperty.SOURCE_LOWERCASE.toString(), action)
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.ADD_EVENT_SELECTED_FOOD, properties
        )
    }

    override fun getNumberOfSelectedItems(): Int {
        return selectedFoods.size
    }

    /**
     * Asks for a carb amount for a quick-carb food. Zero or unparseable input shows an alert whose
     * dismiss button reopens this dialog, so the loop continues until a valid value or cancel.
     */
    private fun showQuickCarbDialog(quickCarbFood: GKFood) {
        val carbsInputField = InputDialogView(requireContext())
        carbsInputField.setTitle(R.string.grams_capital_g)
        carbsInputField.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        carbsInputField.setInputFilters(arrayOf<InputFilter>(InputUtility.NumberInputFilter(4, 1)))
        carbsInputField.getEditText()
            .addTextChangedListener(SwitchDecimalTextWatcher(carbsInputField.getEditText()))

        val dialog = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setView(carbsInputField)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int ->
                try {
                    val inputFieldContent = carbsInputField.inputValue
                    // The locale decimal separator is first turned into a period. Empty or
                    // malformed text throws NumberFormatException, which the catch below handles.
                    val parsedFloat = java.lang.Float.parseFloat(
                        InputUtility.replaceDecimalSeparatorWithPeriod(inputFieldContent)
                    )

                    // First carb value: any non-zero entry is accepted in the else branch.
                    // Existing value: the entry is accepted only if it is non-zero and different.
                    if (parsedFloat == 0f || quickCarbFood.carbs != null) {
                        // Example: existing carbs 12 and input 12 changes nothing and just closes
                        // the dialog, while input 15 replaces it and re-selects the food.
                        if (parsedFloat != 0f && parsedFloat != quickCarbFood.carbs
                        ) {
                            quickCarbFood.also {
                                it.carbs = parsedFloat
                            }
                            addFoodToSelected(quickCarbFood, addEventInformation.date)
                            updateSaveIcon()
                            segmentedListView.setSelectedSegment(tabs[0])
                            updateMacroCounter(quickCarbFood, true)
                        } else if (parsedFloat == 0f) {
                            showValidCarbAmmountDialog(quickCarbFood)
                        }
                    } else {
                        // After the carb value is set, the food is selected under the current
                        // event date, and the macro counter adds it.
                        quickCarbFood.also {
                            it.carbs = parsedFloat
                        }
                        addFoodToSelected(quickCarbFood, addEventInformation.date)
                        updateSaveIcon()
                        segmentedListView.setSelectedSegment(tabs[0])
                        updateMacroCounter(quickCarbFood, true)
                    }
                } catch (numberFormatException: NumberFormatException) {
                    showValidCarbAmmountDialog(quickCarbFood)
                    logger.e(numberFormatException.message)
                } finally {
                    carbsInputField.hideKeyboard()
                }
            }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface?, which: Int -> carbsInputField.hideKeyboard() }
            .setOnCancelListener { dialog: DialogInterface? -> carbsInputField.hideKeyboard() }
            .setCancelable(false)
            .show()

        // Forces the soft keyboard open so the number can be typed without tapping the field
        // first.
        dialog.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Modal alert for a zero or unreadable amount. Dismissing it reopens the carb dialog for the
     * same food.
     */
    private fun showValidCarbAmmountDialog(quickCarbFood: GKFood) {
        AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.alert)
            .setMessage(R.string.valid_carb_value_message)
            .setPositiveButton(R.string.dismiss) { dialog: DialogInterface?, which: Int ->
                showQuickCarbDialog(quickCarbFood)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The date parameter is unused here, because saveFood stamps each food with
     * addEventInformation.date.
     */
    override fun save(date: Date?) {
        try {
            saveSelectedFoods()
        } catch (ex: SQLException) {
            // Foods written before the failing one remain in the database, since each is stored
            // separately in saveSelectedFoods.
            ex.printStackTrace()
            addEventActions.onSaveError()
        }
    }

    /**
     * Writes each selected food in insertion order, through saveFood.
     */
    @Throws(SQLException::class)
    private fun saveSelectedFoods() {
        for (selectedFoodWrapper in selectedFoods) {
            // Quick-carb entries are not stored themselves. A new GKFood with a blank name, the
            // entered carbs and manuallyEnteredText false is stored in their place.
            if (selectedFoodWrapper.getFood().externalId != null
                && selectedFoodWrapper.getFood().externalId == QUICK_CARB_IDENTIFIER
            ) {
                val quickEntryFood = GKFood()

                // Manually set only the fields that should be set.
                quickEntryFood.name = ""
                quickEntryFood.carbs = selectedFoodWrapper.getFood().carbs
                quickEntryFood.manuallyEnteredText = false

                // Save the newly made food.
                saveFood(quickEntryFood)
            } else {
                saveFood(
                    selectedFoodWrapper.getFood()
                )
            }
        }
    }

    // Sets the food's timestamp to the event date, then saves the food and reports it as added.
    @Throws(SQLException::class)
    private fun saveFood(food: GKFood) {
        // Overwrites any timestamp the food carried, including one copied from a search result,
        // with the event date.
        food.timestampGMT = addEventInformation.date
        // The sync timestamp is corrected with the stored server offset.
        food.setSyncTimestampToNow(requireContext(), AppPreferences.getServerOffset(context))

        getDatabaseHelper().createOrUpdate(requireContext(), food)
        addEventActions.onEventAdded(food)
    }

    /**
     * setUpListeners runs on every update, so the search bar's button mode and click listener are
     * set again each time.
     */
    override fun updateSearchBar() {
        setUpListeners()
        searchBarHost.searchBar.setHint(getString(R.string.search_food))
    }

    override fun updateSaveIcon() {
        saveIconUpdater.updateSaveIcon()
    }

    /**
     * Food entry has no required field to report, so this always answers false.
     */
    override fun displayRequiredFieldError(): Boolean {
        return false
    }

    // Sets the bottom padding of the list.
    override fun updateListPadding(dp: Int) {
        segmentedListView.setPadding(0, 0, 0, dp)
    }

    /**
     * The barcode button is shown only when the stored user satisfies isFromUsa.
     */
    private fun shouldShowBarcodeSearchInSearchBar(): Boolean {
        val gkUser =
            AppPreferences.getGKUser(
            requireContext()
        )
        return gkUser.isFromUsa()
    }

    /**
     * The voice button depends only on whether LocaleUtility reports that the phone language
     * supports food search.
     */
    private fun shouldShowVoiceSearchInSearchBar(): Boolean {
        return LocaleUtility.phoneLanguageSupportsFoodSearch()
    }
}
