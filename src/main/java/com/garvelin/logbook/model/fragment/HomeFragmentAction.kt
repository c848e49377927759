/*
 * Models a closed set of actions as one sealed hierarchy: actions without data are singleton
 * objects, and actions with a payload are data classes. Because the class is sealed, a when over
 * it can be exhaustive without an else branch, so a new subtype must be handled wherever such a
 * when exists.
 */
package com.garvelin.logbook.model.fragment

import android.os.Bundle
import com.garvelin.config.AppConfig
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.logbook.ui.ValuePropView
import com.garvelin.syncdevicetypes.SyncDeviceType
import flow.Flow
import java.util.Date

sealed class HomeFragmentAction {
  /**
   * Each object is one shared instance, so these actions carry no state and compare by identity.
   */
  object UpdateState : HomeFragmentAction()
  object SetHomeWideButton : HomeFragmentAction()
  object DeeplinkToSync : HomeFragmentAction()
  object SaveOrderDismissed : HomeFragmentAction()
  object HideSyncProp : HomeFragmentAction()
  object LoadCVSBanner : HomeFragmentAction()
  object RegulateTooltipPosition : HomeFragmentAction()
  /**
   * Data classes compare by their fields, so two AddTooltip actions with the same tooltipType
   * string are equal.
   */
  data class AddTooltip(val tooltipType: String) : HomeFragmentAction()
  data class RemoveTooltip(val tooltipType: String) : HomeFragmentAction()

  data class StartHardwareOrderFlow(val bundle: Bundle) : HomeFragmentAction()
  data class SetEmptyHomePropBuilder(val builder: ValuePropView.Builder) : HomeFragmentAction()
  data class UpdateProp(
      val propType: ValuePropView.ValuePropType,
      val visibility: Int,
      val dismissible: Boolean
  ) : HomeFragmentAction()

  data class SetPropBuilder(
      val propType: ValuePropView.ValuePropType,
      val builder: ValuePropView.Builder
  ) : HomeFragmentAction()

  data class StartFlow(val flow: Flow) : HomeFragmentAction()
  object StartMidsOnboarding : HomeFragmentAction()
  data class ShowGlucoseSummary(val show: Boolean) : HomeFragmentAction()
  data class ShowStatsSwiper(val show: Boolean) : HomeFragmentAction()
  data class UpdateTrackingView(val shouldShow: Boolean) : HomeFragmentAction()
  /**
   * appConfig may be null, and visibility travels as an Int rather than a Boolean.
   */
  data class ShowPrimaryDataCard(val appConfig: AppConfig?, val weeklyVisibility: Int) : HomeFragmentAction()

  data class UpdateArrowsVisibility(val syncArrowVisible: Int, val addEventArrowVisible: Int) : HomeFragmentAction()
  /**
   * goalStartTimestamp is a String here, unlike the Date fields of UpdateDateFrame, and
   * syncDeviceType may be null.
   */
  data class SyncDeviceGoal(
      val goalSyncType: GKGoal.GoalSyncType,
      val syncDeviceType: SyncDeviceType?,
      val goalStartTimestamp: String,
      val isExisting: Boolean)
    : HomeFragmentAction()

  data class UpdateDateFrame(
      val startDate: Date,
      val endDate: Date,
      val timeFrameDuration: TimeFrameDuration
  ) : HomeFragmentAction()
}
