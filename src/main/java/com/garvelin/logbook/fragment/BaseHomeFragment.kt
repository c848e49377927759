/*
 * Base home screen that inflates a layout chosen by the view model and lets subclasses bind their
 * own views, live layouts and extra actions. While resumed, it registers refresh as the callback
 * for finished server syncs. On resume it also refreshes order status, the tracking view and the
 * CVS banner. The view model feeds it two streams: content cards, shown in a lazily built Braze
 * card, and HomeFragmentAction values, sent through handleHomeAction. HomeData from the live
 * layout manager is passed to handleLiveViewsRefresh once setUpLiveViews has installed that
 * manager on the view model.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import androidx.lifecycle.asLiveData
import com.braze.models.cards.Card
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.ui.CvsBanner
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ParseDeepLinkActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.model.HomeData
import com.garvelin.logbook.model.fragment.HomeFragmentAction
import com.garvelin.logbook.ui.ShipmentTrackingView
import com.garvelin.logbook.ui.card.hedia.HediaCard
import com.garvelin.logbook.utility.ShipmentTrackingUtility
import com.garvelin.logbook.viewmodel.BaseHomeFragmentViewModel
import com.garvelin.mids.activity.OnboardingActivity
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.core.MidsScheduleManager
import com.garvelin.mids.ui.MidsStatusView
import com.garvelin.ui.live.LiveLayoutManager
import com.garvelin.ui.live.manageLiveLayouts
import com.garvelin.ui.views.GarvelinBrazeContentCard
import app.preferences.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

abstract class BaseHomeFragment : GarvelinBaseFragment() {

    protected var midsStatusContainer: LinearLayout? = null
    protected var midsStatusView: MidsStatusView? = null
    protected var hediaCard: HediaCard? = null
    protected var dataLayout: ViewGroup? = null
    internal var splashScreen: LinearLayout? = null
    protected var shipmentTrackingView: ShipmentTrackingView? = null
    /**
     * Stays null until a LoadCVSBanner action looks it up, so onResume skips setting its
     * visibility before then.
     */
    private var cvsBanner: CvsBanner? = null

    /**
     * Built on the first non-null content card and reused for every later card.
     */
    protected var brazeContentCard: GarvelinBrazeContentCard? = null
    protected abstract val viewModel: BaseHomeFragmentViewModel

    protected abstract val liveViewBuilder: LiveLayoutManager.Builder<HomeData, Date>.() -> Unit
    /**
     * Lazy, so resources are read on first access and the fragment must be attached by then; the
     * margin dimension is truncated to whole pixels, e.g. 16.5 becomes 16.
     */
    protected val brazeContentCardParams: LinearLayoutCompat.LayoutParams by lazy {
        LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
        ).apply {
            val margin = resources.getDimension(R.dimen.spacing_margin).toInt()
            setMargins(margin, margin, margin, margin)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflated with a null root, so the layout's root params are not resolved against the
        // container.
        val view = inflater.inflate(viewModel.getLayout(), null)
        midsStatusView = view.findViewById(R.id.midsStatusView)
        midsStatusContainer = view.findViewById(R.id.midsStatusContainer)
        dataLayout = view.findViewById(R.id.dataLayout)
        splashScreen = view.findViewById(R.id.splashScreen)
        shipmentTrackingView = view.findViewById(R.id.shipmentTrackingView)
        // Runs after the shared views are looked up, so subclasses can use those fields; any of
        // them is null if the layout lacks that id.
        setupViews(view)
        return view
    }

    override fun onPause() {
        GarvelinAndroidConfig.sharedInstance()?.let {
            // Cleared on pause so a sync finishing in the background does not trigger refresh;
            // onResume sets it again.
            it.serverSyncFinishedRefreshCallback = null
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        GarvelinAndroidConfig.sharedInstance()?.let {
            it.serverSyncFinishedRefreshCallback = ::refresh
        }
        // The completion lambda is empty, so the sync result is ignored here.
        ShipmentTrackingUtility.syncOrderStatus(requireContext()) {}
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_HOME)

        // Passes false when dataLayout is missing or not visible.
        viewModel.handleShipmentTrackingUtility(dataLayout?.isVisible == true)
        cvsBanner?.visibility = viewModel.getCvsBannerVisibility()
        refresh()
    }

    fun midsUpdated() {
        // Can be called while detached, so it returns before touching views.
        if (!isAdded || activity == null) return
        MidsManager.sharedInstance().midsStatusObject?.let {
            MidsScheduleManager.rescheduleCheckupIfInPast(context)
            // Assumes the layout has both MIDS views; the non-null assertions throw if either is
            // missing.
            midsStatusContainer!!.visibility = View.VISIBLE
            midsStatusView!!.updateStatusView(it, true)
            refresh()
        } ?: run {
            midsStatusContainer!!.visibility = View.GONE
        }
    }

    abstract fun setupViews(view: View)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        readAndApplySkin()
        viewLifecycleOwner.lifecycle.addObserver(viewModel)
        viewModel.contentCard.asLiveData().observe(viewLifecycleOwner) {
            it?.let { card ->
                brazeContentCard ?: createBrazeContentCard(card)
                brazeContentCard?.update(
                    card,
                    if (AppPreferences.isLoggedIn(requireContext())) {
                        MainActivity::class.java
                    } else {
                        FtueActivity::class.java
                    },
                )
            } ?: run {
                // A null card hides the existing view but keeps it for reuse.
                brazeContentCard?.hideAll()
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    fun refresh() {
        // Safe to call from the sync callback or MIDS updates at any time; it does nothing unless
        // the fragment is attached to an activity.
        if (activity == null || !isAdded || isDetached) {
            return
        }

        viewModel.refresh()
    }

    private fun createBrazeContentCard(card: Card) {
        brazeContentCard =
            GarvelinBrazeContentCard(
                requireContext(),
                kindOverride = GarvelinBrazeContentCard.brazeCardToKind(card),
            ).apply {
                // A fixed id, so every instance created by this fragment shares the same view id.
                id = R.id.braze_content_card
                readAndApplySkin(requireContext())
                setUpMargins()
            }
    }

    private fun handleHomeAction(action: HomeFragmentAction) {
        when (action) {
            is HomeFragmentAction.UpdateTrackingView -> {
                // Looked up again on each update: the view inside dataLayout when that is visible,
                // otherwise the empty-state one. Later actions such as SaveOrderDismissed use
                // whichever view was found last. Actions not matched here go to the subclass.
                shipmentTrackingView =
                    view?.findViewById(
                        if (dataLayout?.visibility == View.VISIBLE) {
                            R.id.shipmentTrackingView
                        } else {
                            R.id.emptyShipmentTrackingView
                        },
                    )
                if (action.shouldShow) {
                    ShipmentTrackingUtility.displayTrackingComponent(
                        requireActivity(),
                        shipmentTrackingView,
                        ShipmentTrackingView.TrackingViewId.HOME,
                    )
                } else {
                    shipmentTrackingView?.dismiss()
                }
            }

            HomeFragmentAction.StartMidsOnboarding -> {
                startActivity(Intent(context, OnboardingActivity::class.java))
            }

            HomeFragmentAction.SaveOrderDismissed -> {
                // Throws if no tracking view has been found yet.
                ShipmentTrackingUtility.saveOrderDismissed(requireContext(), shipmentTrackingView!!)
            }

            HomeFragmentAction.DeeplinkToSync -> {
                DeepLinkUtility.internalDeepLink(
                    requireContext(),
                    "/sync",
                    ParseDeepLinkActivity::class.java,
                )
            }

            HomeFragmentAction.LoadCVSBanner -> {
                // The banner is found only on this action; until then onResume cannot change its
                // visibility.
                cvsBanner = view?.findViewById(R.id.cvs_banner)
            }

            else -> handleDesignSpecificHomeAction(action)
        }
    }

    abstract fun handleDesignSpecificHomeAction(action: HomeFragmentAction)

    protected fun setUpLiveViews(liveViews: LiveLayoutManager.Builder<HomeData, Date>.() -> Unit) {
        // The subclass's views are registered first, then caching and refresh on resume are added,
        // and the result is stored on the view model.
        viewModel.liveLayoutManager = manageLiveLayouts<HomeData, Date> {
            liveViews(this)
            cache()
            refreshOnResume()
            onLoading {
                // The delay only applies when the splash is still showing at the first load.
                if (splashScreen?.isVisible == true) {
                    // Keep the splash screen up for a second before hiding it
                    CoroutineScope(Dispatchers.Main).launch {
                        // Waits 1000 ms, then hides the splash unless the fragment is being
                        // removed.
                        delay(1000)
                        if (isRemoving.not()) {
                            splashScreen?.visibility = View.GONE
                        }
                    }
                }
            }
            after {
                // Null data is skipped, so handleLiveViewsRefresh always gets a value.
                if (it != null) {
                    handleLiveViewsRefresh(it)
                }
            }
        }
    }

    abstract fun handleLiveViewsRefresh(data: HomeData)

    protected fun subscribeToHomeActions() {
        // Actions are delivered only while the view lifecycle is active, so this must be called
        // once the view exists.
        viewModel.observeActions(viewLifecycleOwner, ::handleHomeAction)
    }
}
