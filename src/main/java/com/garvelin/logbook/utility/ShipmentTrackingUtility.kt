/*
 * Answers questions about hardware orders in the local order table and uses them to drive the
 * shipment tracking view and a reorder dialog. Most checks build on getAllTrackingOrders, which
 * skips soft-deleted rows, and on getUndismissedTrackingOrders, which also drops orders the user
 * dismissed. displayTrackingComponent logs a first delivery before deciding whether to fill or
 * dismiss the view. saveOrderDismissed writes a dismissal back and refreshes the home view.
 */
package com.garvelin.logbook.utility

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKOrder
import com.garvelin.data.gkmodels.GKOrder.OrderStatus
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.ShipmentTrackingView
import com.garvelin.logbook.ui.ShipmentTrackingView.TrackingViewId
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.DateUtil
import java.util.Date

class ShipmentTrackingUtility {

    companion object {

        @JvmStatic
        fun checkForRecent(context: Context, proceed: () -> Unit) {
            // With no recent order, proceed runs at once; otherwise Yes runs proceed and Cancel
            // only closes the dialog.
            if (hasRecentOrder(context)) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.you_already_ordered_recently)
                    .setMessage(R.string.are_you_sure_you_want_to_order_again)
                    .setPositiveButton(R.string.yes) { _, _ -> proceed.invoke() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else {
                proceed.invoke()
            }
        }

        private fun logHwArrivedIfNeeded(context: Context) {
            getUndismissedTrackingOrders(context).also { orders ->
                val previouslyLoggedArrivedIds = AppPreferences.getLoggedArrivedHw(context)
                // Handles at most one undismissed delivered order per call, and stores its guid so
                // the delivery event is logged only once per order.
                orders.firstOrNull {
                    it.orderStatus == OrderStatus.DELIVERED && !previouslyLoggedArrivedIds.contains(it.guid)
                }?.also {
                    AppPreferences.addLoggedArrivedHw(context, it.guid)
                    EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.OB_DELIVERED_HW)
                    AppPreferences.removeMaterialToolTip(context, "hwArrivedTooltip")
                }
            }
        }

        @JvmStatic
        fun displayTrackingComponent(
            context: Context,
            view: ShipmentTrackingView?,
            trackingViewId: TrackingViewId
        ) {
            // Runs before the visibility check, so delivery logging happens even when the view
            // ends up dismissed.
            logHwArrivedIfNeeded(context)
            val closedViewIds =  AppPreferences.getTrackingComponentClosedIds(context)
            // The view is filled only when this view id has not been closed and some undismissed
            // order is not yet delivered; otherwise it is dismissed. A null view is ignored in
            // both branches.
            if (!closedViewIds.contains(trackingViewId.value) && isHardwareOrdered(context)) {
                view?.setBuilder(
                    ShipmentTrackingView.Builder(context)
                        .setTrackingData(getUndismissedTrackingOrders(context))
                        .setTrackingId(trackingViewId)
                )
            } else {
                view?.dismiss()
            }
        }

        @JvmStatic
        fun getAllTrackingOrders(context: Context): List<GKOrder> {
            return DatabaseHelper.getHelper(context).orderDao.queryBuilder()
                .where()
                .eq("softDeleted", false)
                .query()
        }

        @JvmStatic
        fun getUndismissedTrackingOrders(context: Context): List<GKOrder> {
            return getAllTrackingOrders(context).filter {
                !it.userDismissed
            }
        }

        @JvmStatic
        fun hasAnyActiveOrder(context: Context): Boolean {
            // True for any undismissed order not yet delivered, or for any delivered order,
            // whether dismissed or not.
            return isHardwareOrdered(context) || hasAnyHardwareArrived(context)
        }

        @JvmStatic
        fun hasAnyHardwareArrived(context: Context): Boolean {
            return getAllTrackingOrders(context).any {
                it.orderStatus == OrderStatus.DELIVERED
            }
        }

        @JvmStatic
        fun hasHardwareJustArrived(context: Context): Boolean {
            return getAllTrackingOrders(context).any {
                // Unlike hasAnyHardwareArrived, this ignores delivered orders the user has
                // dismissed.
                it.orderStatus == OrderStatus.DELIVERED && !it.userDismissed
            }
        }

        @JvmStatic
        fun hasRecentOrder(context: Context): Boolean {
            val twoDaysAgo = DateUtil.addDays(Date(), -2)
            // or(3) joins the three preceding clauses, and and(2) joins that group with
            // softDeleted. A row matches if it is not soft-deleted and is ORDERED, SHIPPED, or
            // predicted to arrive later than two days ago.
            val recentOrders = DatabaseHelper.getHelper(context).orderDao.queryBuilder()
                .where()
                .eq("softDeleted", false)
                .eq("orderStatus", OrderStatus.ORDERED)
                .eq("orderStatus", OrderStatus.SHIPPED)
                .gt("predictedDeliveryDate", twoDaysAgo)
                .or(3)
                .and(2)
                .query()
            return !recentOrders.isEmpty()
        }

        @JvmStatic
        fun isHardwareOrdered(context: Context): Boolean {
            return getUndismissedTrackingOrders(context).any {
                it.orderStatus != OrderStatus.DELIVERED
            }
        }

        @JvmStatic
        fun saveOrderDismissed(context: Context, view: ShipmentTrackingView) {
            val helper = DatabaseHelper.getHelper(context)
            // Takes the first order that is not deleted, not dismissed, and delivered; only that
            // one order is marked per call.
            val order = helper.orderDao.queryBuilder()
                .where()
                .eq("softDeleted", false)
                .and()
                .eq("userDismissed", false)
                .and()
                .eq("orderStatus", OrderStatus.DELIVERED)
                .queryForFirst()
            order.userDismissed = true
            helper.createOrUpdate(order)
            // Refreshes the HOME tracking view with the remaining undismissed orders, so the newly
            // dismissed order drops out.
            view.refreshTrackingView(TrackingViewId.HOME, getUndismissedTrackingOrders(context))
        }

        @JvmOverloads
        @JvmStatic
        fun syncOrderStatus(context: Context, onComplete: (() -> Unit)? = null) {
            // Only the listener's onComplete forwards to the callback; start, progress and error
            // take no action.
            ServerSyncUtility.syncOrders(
                context,
                object : ServerSyncSession.ServerSyncProgressListener {
                    override fun onStart(objectClass: Class<*>) {}
                    override fun onUpdate(percentage: Int, totalOfUpdates: Int) {}
                    override fun onComplete() {
                        onComplete?.invoke()
                    }
                    override fun onError(error: Throwable) {}
                }
            )
        }
    }
}
