/*
 * Runs a food search screen. Typed text is debounced and handed to the view model, which does the
 * search and publishes results, recents, errors and network state as LiveData. Those observers
 * decide which adapter the list shows. Tapping an item disables the list and starts a confirm
 * activity; an accepted result is passed back to the host activity, which then finishes. Views are
 * bound in onViewCreated before onActivityCreated wires the listeners and observers, and onResume
 * re-enables the list.
 */
package com.garvelin.logbook.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.food.FoodSearchResultItem
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.mock.MockObjects
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.SearchBarNoResultAdapter
import com.garvelin.logbook.adapter.event.SectionedFoodListAdapter
import com.garvelin.logbook.ui.SearchBarView
import com.garvelin.logbook.ui.debounce
import com.garvelin.logbook.viewmodel.event.FoodSearchFragmentViewModel
import com.garvelin.ui.live.LiveResult
import com.garvelin.util.MockUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel

class FoodSearchFragment : GarvelinBaseFragment() {
    companion object {
        /**
         * Debounce window in milliseconds: edits less than 500 ms apart collapse into a single
         * search.
         */
        private const val FOOD_SEARCH_DELAY = 500L
    }

    private lateinit var foodList: ListView
    private lateinit var searchBar: SearchBarView
    private val viewModel by viewModel<FoodSearchFragmentViewModel>()

    /**
     * Created in onActivityCreated and kept while the no-result adapter is shown, so results and
     * recents survive the swap.
     */
    var foodAdapter: SectionedFoodListAdapter? = null

    /**
     * Reads the item from foodAdapter, not from the list's current adapter. Disabling the list
     * blocks repeat taps until onResume enables it again after the confirm screen closes.
     */
    private val foodClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val item = foodAdapter?.getItem(position) as FoodSearchResultItem
        foodList.isEnabled = false
        val gkFood = viewModel.getGKFoodFromSearchItem(item)
        // A null adapter counts as not from recents.
        goToConfirmFoodActivity(gkFood, item, foodAdapter?.isFromRecents(item) ?: false)
    }

    /**
     * Called only from the no-result adapter's click; the result code is passed as it stands.
     */
    private fun finishWithCreateCustom() {
        activity?.setResult(206)
        activity?.finish()
    }

    private fun goToConfirmFoodActivity(food: GKFood, item: FoodSearchResultItem, fromRecents: Boolean) {
        var mutableFood = food
        // Under test, the food is replaced by a mock picked from the current search text:
        // "Oatmeal" and "Juice" map to their own mocks and any other text gives the salad.
        if (MockUtil.isRunningTest()) {
            mutableFood = when (viewModel.currentSearch) {
                "Oatmeal" -> MockObjects.Food.getMockedOatmeal()
                "Juice" -> MockObjects.Food.getMockedJuice()
                else -> MockObjects.Food.getMockedSalad()
            }
        }

        // Request code 6 is the one onActivityResult checks for.
        startActivityForResult(viewModel.getConfirmFoodIntent(mutableFood, item, fromRecents), 6)
    }

    private fun setupUIElements() {
        foodList.onItemClickListener = foodClickListener
        searchBar.requestFocusOnEditText()

        // Debounced text is collected off the main thread, so adapter and view model calls are
        // switched to Main.
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        coroutineScope.launch {
            searchBar.onTextChange().debounce(FOOD_SEARCH_DELAY).consumeEach {
                viewModel.currentSearch = it
                withContext(Dispatchers.Main) {
                    // Empty text clears the adapter first, so stale rows are not left behind.
                    if (it.isEmpty()) {
                        foodAdapter?.clear()
                    }
                    viewModel.searchForFood()
                }
            }
        }

        // Keeps currentSearch in step with every edit, so the search button and the retry dialog
        // use the latest text without waiting for the debounce.
        searchBar.onTextChangedListener = (object : SearchBarView.TextChangedListener {
            override fun afterTextChanged(text: String) {
                viewModel.currentSearch = text
            }
        })

        searchBar.searchBarListener = (object : SearchBarView.SearchBarListener {
            override fun onSearchButtonPressed() {
                if (viewModel.currentSearch.isEmpty()) {
                    foodAdapter?.clear()
                }
                viewModel.searchForFood()
            }

            override fun onBackPressed() {
                activity?.onBackPressed()
            }

            // Sets the view model's cancel flag. The no-result adapter is cleared only when it is
            // the one shown; foodAdapter is left untouched.
            override fun onClearPressed() {
                viewModel.cancelSearch = true
                val adapter = foodList.adapter
                if (adapter is SearchBarNoResultAdapter) {
                    adapter.clear()
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    private fun showErrorDialog() {
        // Try again repeats the search steps used elsewhere, Continue only dismisses, and the
        // dialog cannot be cancelled, so one choice is needed.
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.we_are_sorry)
                .setMessage(R.string.you_need_network_to_continue)
                .setNegativeButton(R.string.try_again) { _, _ ->
                    if (viewModel.currentSearch.isEmpty()) {
                        foodAdapter?.clear()
                    }
                    viewModel.searchForFood()
                }
                .setPositiveButton(R.string.continue_text, null)
                .setCancelable(false)
                .show()
    }

    private fun showErrorToast() {
        Toast.makeText(context, R.string.error_making_server_request, Toast.LENGTH_LONG).show()
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // Works on the host's extras, or on a new bundle if there are none, and adds the skin when
        // the host is Skinnable, all before setup.
        val extras = activity?.intent?.extras ?: Bundle()
        if (activity is Skinnable) {
            extras.putSerializable("skin", (activity as Skinnable).skin)
        }
        viewModel.setup(extras)
        val context: Context = requireContext()
        // Starts empty and must exist before setupUIElements and the observers use it.
        foodAdapter = SectionedFoodListAdapter(context, ArrayList())

        setupUIElements()

        viewModel.foodResults.observe(viewLifecycleOwner, { foodItems ->
            if (foodItems.isEmpty()) {
                val onClickListener = View.OnClickListener { finishWithCreateCustom() }
                // An empty result swaps in the no-result adapter, whose click finishes the
                // activity.
                updateAdapter(SearchBarNoResultAdapter(requireContext(), onClickListener))
            } else {
                foodAdapter?.items = foodItems
                foodAdapter?.notifyDataSetChanged()
                updateAdapter(foodAdapter)
            }
        })

        viewModel.foodRecents.observe(viewLifecycleOwner, { foodItems ->
            foodAdapter?.recents = foodItems
            foodAdapter?.notifyDataSetChanged()
            updateAdapter(foodAdapter)
        })

        viewModel.searchFoodResult.observe(viewLifecycleOwner, { result ->
            if (result is LiveResult.Failure) {
                showErrorToast()
            }
        })

        viewModel.networkAvailable.observe(viewLifecycleOwner, { isNetworkAvailable ->
            if (!isNetworkAvailable) {
                showErrorDialog()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result is passed on only when data is present, the request code is 6 and the result
        // code is 205 or 204, and the code is passed through unchanged. Without a "food" extra
        // nothing happens and the activity stays open.
        if (data != null && requestCode == 6 && (resultCode == 205 || resultCode == 204)) {
            val extras = data.extras
            val gkFood = extras?.getParcelable<GKFood>("food")
            val foodSearchItem = extras?.get("foodSearchItem") as FoodSearchResultItem?
            if (gkFood != null) {
                requireActivity().apply {
                    setResult(resultCode, viewModel.getFinishIntent(gkFood, foodSearchItem))
                    finish()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_food_search, null)
    }

    override fun onResume() {
        super.onResume()
        // Undoes the disabling done by the item click listener.
        foodList.isEnabled = true
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // These lateinit fields are set here, before onActivityCreated calls setupUIElements.
        searchBar = view.findViewById(R.id.searchBar)
        foodList = view.findViewById(R.id.foodList)
    }

    /**
     * Passing null leaves the list with no adapter.
     */
    fun updateAdapter(listAdapter: BaseAdapter?) {
        foodList.adapter = listAdapter
    }
}
