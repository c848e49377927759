/*
 * Defines a closed set of commands, each subclass carrying exactly the data one screen effect
 * needs: starting a flow or activity, following a deep link, switching the bottom toolbar, or
 * showing a dialog. Subclasses without data are singleton objects, plain classes compare by
 * reference, and data classes compare by field values.
 */
package com.garvelin.logbook.model.activity

import android.content.Intent
import android.os.Bundle
import androidx.core.util.Pair
import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.models.AddEvent
import com.garvelin.logbook.fragment.SyncFinishedDialogFragment
import com.garvelin.logbook.ui.BottomToolBar
import com.garvelin.syncdevicetypes.SyncDeviceType
import flow.Flow
import java.util.Date

/**
 * Because the class is sealed, an exhaustive when over it must name every subclass, so adding a
 * new action makes each such when expression fail to compile until it handles the new case.
 */
sealed class MainActivityAction {
    /**
     * A plain class, not a data class, so two StartFlow instances with the same flow and bundle
     * are still unequal unless they are the same object.
     */
    class StartFlow (
        val flow: Flow,
        val bundle: Bundle
    ) : MainActivityAction()

    data class SelectBottomToolbarButton (
        val screen: BottomToolBar.Screen
    ) : MainActivityAction()

    /**
     * Objects carry no data and have a single instance, so every reference to one compares equal
     * to every other.
     */
    object HistoryPressBack : MainActivityAction()

    object DeepUrlProfile : MainActivityAction()

    /**
     * The type may be null, so a handler has to cover a deep link that names no event type.
     */
    data class DeepUrlAddEvent (
        val type: AddEvent.Type?
    ) : MainActivityAction()

    data class DeepUrlLogbookNovo(
        val bundle: Bundle
    ) : MainActivityAction()

    data class DeepUrlGraphs (
        val bundle: Bundle
    ) : MainActivityAction()

    data class DeepUrlOrderSyncHardware(
        val intent: Intent
    ) : MainActivityAction()

    data class CheckGetStartedFlow (
        val intent: Intent,
        val firstMobileLogin: Boolean
    ) : MainActivityAction()

    /**
     * Like StartFlow, this and StartActivityForResult compare by reference because they are not
     * data classes.
     */
    class StartActivity (
        val clazz: Class<*>,
        val intent: Intent
    ) : MainActivityAction()

    class StartActivityForResult (
        val clazz: Class<*>,
        val intent: Intent,
        val requestCode: Int
    ) : MainActivityAction()

    data class LaunchQuickAdd (
        val intent: Intent,
        val sourceView: String
    ) : MainActivityAction()

    /**
     * data is nullable because an activity may finish without returning a result Intent.
     */
    data class ForwardActivityResultForBlindedMode (
        val resultCode: Int,
        val requestCode: Int,
        val data: Intent?
    ) : MainActivityAction()

    /**
     * Uses androidx.core.util.Pair, while ShowLillySyncDialogs uses kotlin.Pair; the two types are
     * not interchangeable, so callers must build the matching one.
     */
    data class ShowDialoqErrorDialog (
        val titleAndMessage: Pair<String, String>
    ) : MainActivityAction()

    data class ShowLillySyncDialogs (
        val titlesAndMessages: List<kotlin.Pair<String, String>>
    ) : MainActivityAction()

    data class ShowSavedItemsDialog(
        val itemCount: Int
    ) : MainActivityAction()

    data class ShowInsulinOutsideSafeRangeDialog (
        val resId: Int,
        val goToHistory: Boolean
    ) : MainActivityAction()

    data class ShowPendingConsents (
        val consents: List<PartnerConsent>
    ) : MainActivityAction()

    data class ShowSendingEmailDialog (
        val emailSent: Boolean,
        val isSuccessful: Boolean
    ) : MainActivityAction()

    /**
     * Both meter times are nullable, so a handler must cope with either one being absent.
     */
    data class ShowSyncFinishedDialog (
        val downloadedReadings: Int,
        val numHyposTwoWeeks: Int,
        val syncMeterTimeStatus: SyncFinishedDialogFragment.SyncMeterTimeStatus,
        val meterSyncFinished: SyncFinishedDialogFragment.SyncFinishedType,
        val oldMeterTime: Date?,
        val fixedMeterTime: Date?,
        val deviceType: SyncDeviceType
    ) : MainActivityAction()

    data class ShowSyncException (
        val exceptionClassName: String
    ) : MainActivityAction()

    data class ShowBatteryOptimisationWarning (
        val appName: String,
        val deviceName: String
    ) : MainActivityAction()

    data class ShowRejectedReadingsDialog (
        val message: String
    ) : MainActivityAction()

    data class CompleteProconnect (
        val message: String
    ) : MainActivityAction()

    object ShowMinorLockedDialog : MainActivityAction()

    object RefreshHistory : MainActivityAction()

    object ShowExitDialog : MainActivityAction()

    /**
     * The bound restricts targets to GarvelinBaseActivity subclasses; bundle defaults to null for
     * launches without extras.
     */
    data class LaunchActivity<T: GarvelinBaseActivity> (
        val clazz: Class<T>,
        val bundle: Bundle? = null
    ) : MainActivityAction()
}
