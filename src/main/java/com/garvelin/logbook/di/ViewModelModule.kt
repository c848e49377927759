package com.garvelin.logbook.di

import com.garvelin.library.viewmodel.GenericFensalorTutorialViewModel
import com.garvelin.logbook.viewmodel.ActivationActivityViewModel
import com.garvelin.logbook.viewmodel.BarcodeScannerActivityViewModel
import com.garvelin.logbook.viewmodel.DeleteAccountActivityViewModel
import com.garvelin.logbook.viewmodel.DevActivityViewModel
import com.garvelin.logbook.viewmodel.DeviceListFragmentViewModel
import com.garvelin.logbook.viewmodel.EditPenInsulinDoseDetailsActivityViewModel
import com.garvelin.logbook.viewmodel.MinorToAdultTermsActivityViewModel
import com.garvelin.logbook.viewmodel.ParentalConsentActivityViewModel
import com.garvelin.logbook.viewmodel.PartnerConsentActivityViewModel
import com.garvelin.logbook.viewmodel.PersonalFragmentViewModel
import com.garvelin.logbook.viewmodel.ProConnectCodeActivityViewModel
import com.garvelin.logbook.viewmodel.ProConnectExplanationActivityViewModel
import com.garvelin.logbook.viewmodel.RedesignHomeFragmentViewModel
import com.garvelin.logbook.viewmodel.RequestSyncViewModel
import com.garvelin.logbook.viewmodel.SignupConsentsActivityViewModel
import com.garvelin.logbook.viewmodel.SignupGuardianDataActivityViewModel
import com.garvelin.logbook.viewmodel.TopTrendCardViewModel
import com.garvelin.logbook.viewmodel.UnderstandingBPActivityViewModel
import com.garvelin.logbook.viewmodel.WeeklyDailyFragmentViewModel
import com.garvelin.logbook.viewmodel.WelcomeKitActivityViewModel
import com.garvelin.logbook.viewmodel.WithdrawConsentActivityViewModel
import com.garvelin.logbook.viewmodel.event.AddEventBaseActivityViewModel
import com.garvelin.logbook.viewmodel.event.ConfirmFoodActivityViewModel
import com.garvelin.logbook.viewmodel.event.CustomFoodActivityViewModel
import com.garvelin.logbook.viewmodel.event.EventConfirmationActivityViewModel
import com.garvelin.logbook.viewmodel.event.FoodSearchFragmentViewModel
import com.garvelin.logbook.viewmodel.event.InsulinPenAlarmDetailsViewModel
import com.garvelin.logbook.viewmodel.event.SelectAddEventActivityViewModel
import com.garvelin.logbook.viewmodel.event.SimpleEventActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.FtueDeviceTypeSelectionActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.GetStartedActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.NovoDataShareActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.NovoMarketingActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.NovoPostLoginActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.RootRiskConsentActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.SignupAsMinorActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.SignupTermsActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.WelcomeInboundNovoActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.activation.EmailPasswordActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.activation.EmailPasswordDobActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.activation.FnLnActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.DiabetesDurationActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.FtueMedicationsActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.GenderSelectionViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.ProfileOnboardingCompleteActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.TherapyTypeActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.TimeOnTherapyActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.TypeOfDiabetesActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.onboarding.UnitOfMeasurementActivityViewModel
import com.garvelin.logbook.viewmodel.hedia.HediaCalculationDetailsViewModel
import com.garvelin.logbook.viewmodel.hedia.HediaTransitionActivityViewModel
import com.garvelin.logbook.viewmodel.hedia.HediaWebViewActivityViewModel
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.CommunicationsActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.DataSharingActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.DetailedMealTagActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.LetsAddFoodActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.LogYourMealsActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.ManuallyEnterInsulinActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.RedesignSyncGlucoseDeviceInformationActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.RedesignSyncGlucoseDeviceSelectionActivityViewModel
import com.garvelin.logbook.viewmodel.redesign.VoiceSearchResultsActivityViewModel
import com.garvelin.logbook.viewmodel.reminders.AdherenceCardsActivityViewModel
import com.garvelin.logbook.viewmodel.reminders.SetReminderActivityViewModel
import com.garvelin.logbook.viewmodel.sync.CloudAccountActivityViewModel
import com.garvelin.logbook.viewmodel.sync.CloudConnectionCredentialsActivityViewModel
import com.garvelin.logbook.viewmodel.sync.CloudConnectionErrorActivityViewModel
import com.garvelin.logbook.viewmodel.sync.CloudConnectionSuccessActivityViewModel
import com.garvelin.logbook.viewmodel.sync.CloudConnectionWelcomeActivityViewModel
import com.garvelin.logbook.viewmodel.sync.ConnectAppsActivityViewModel
import com.garvelin.logbook.viewmodel.sync.DeviceListActivityViewModel
import com.garvelin.logbook.viewmodel.sync.DeviceNotFoundActivityViewModel
import com.garvelin.logbook.viewmodel.sync.Op5CloudSuccessActivityViewModel
import com.garvelin.logbook.viewmodel.sync.Op5CloudWelcomeActivityViewModel
import com.garvelin.logbook.viewmodel.sync.SelectUsbTypeActivityViewModel
import com.garvelin.logbook.viewmodel.sync.SyncActivityViewModel
import com.garvelin.logbook.viewmodel.sync.SyncSplashActivityViewModel
import com.garvelin.logbook.viewmodel.sync.SyncSplashViewModel
import com.garvelin.logbook.viewmodel.sync.UploaderActivityViewModel
import com.garvelin.logbook.viewmodel.tutorials.LogbookBaseViewModel
import com.garvelin.logbook.viewmodel.tutorials.LogbookCarelinkActivityViewModel
import com.garvelin.logbook.viewmodel.tutorials.LogbookLightBlueTutorialActivityViewModel
import com.garvelin.logbook.viewmodel.tutorials.LogbookMsbTutorialActivityViewModel
import com.garvelin.logbook.viewmodel.tutorials.LogbookReadyToSyncActivityViewModel
import com.garvelin.logbook.viewmodel.tutorials.LogbookTutorialVideoActivityViewModel
import com.garvelin.logbook.viewmodel.tutorials.VideoTutorialsActivityViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * Registers the view model factories on a Koin module.
 */
internal object ViewModelModule : (Module) -> Unit {
  /**
   * Koin calls this with the module to fill, for example from inside a module block. Every
   * definition below is added to that one module, so applying it twice to the same module
   * registers each view model type twice.
   */
  override fun invoke(module: Module) {
    module.apply {
      // Each viewModel block is a factory that Koin runs only when an activity or fragment first
      // asks for that type. The instance then lives in the owner's ViewModelStore, so it survives
      // a configuration change, and each new owner gets its own instance. Each get() resolves one
      // constructor argument from the Koin graph, using the type the compiler infers from that
      // argument's position. The number of get() calls must therefore match the constructor's
      // parameter list exactly. Resolution happens at creation time, not when the module loads, so
      // a missing binding only fails when the screen that requests the view model opens.
      viewModel { SelectAddEventActivityViewModel(get()) }
      // Nine dependencies are fetched from the graph for every new instance. Adding a constructor
      // parameter means adding a get() here and making sure the Koin graph holds a definition for
      // that parameter's type.
      viewModel { AddEventBaseActivityViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
      viewModel { ConfirmFoodActivityViewModel(get(), get(), get(), get(), get(), get()) }
      viewModel { CustomFoodActivityViewModel(get(), get(), get()) }
      viewModel { EventConfirmationActivityViewModel(get()) }
      viewModel { BarcodeScannerActivityViewModel(get(), get()) }
      viewModel { FoodSearchFragmentViewModel(get(), get(), get(), get(), get()) }
      viewModel { SimpleEventActivityViewModel(get()) }
      viewModel { EditPenInsulinDoseActivityViewModel(get(), get(), get(), get(), get()) }
      viewModel { EditPenInsulinDoseDetailsActivityViewModel(get(), get(), get()) }
      viewModel { AdherenceCardsActivityViewModel(get()) }
      viewModel { SetReminderActivityViewModel(get(), get()) }
      viewModel { GetStartedActivityViewModel(get(), get()) }
      viewModel { NovoPostLoginActivityViewModel(get()) }
      viewModel { DiabetesDurationActivityViewModel(get(), get(), get(), get(), get(), get(), get()) }
      viewModel { UnitOfMeasurementActivityViewModel(get(), get(), get(), get()) }
      viewModel { FtueMedicationsActivityViewModel(get(), get(), get(), get(), get(), get()) }
      viewModel { GenderSelectionViewModel(get(), get()) }
      viewModel { TherapyTypeActivityViewModel(get(), get()) }
      viewModel { RootRiskConsentActivityViewModel(get(), get(), get(), get()) }
      viewModel { SignupAsMinorActivityViewModel(get(), get(), get(), get(), get()) }
      viewModel { SignupConsentsActivityViewModel(get(), get(), get(), get()) }
      viewModel { UnderstandingBPActivityViewModel(get()) }
      viewModel { SignupGuardianDataActivityViewModel(get(), get()) }
      viewModel { PartnerConsentActivityViewModel(get(), get()) }
      viewModel { ParentalConsentActivityViewModel(get(), get(), get(), get()) }
      viewModel { SignupTermsActivityViewModel(get(), get(), get(), get()) }
      viewModel { FtueActivityViewModel(get(), get()) }
      viewModel { TimeOnTherapyActivityViewModel(get(), get()) }
      viewModel { ProfileOnboardingCompleteActivityViewModel(get(), get()) }
      viewModel { TypeOfDiabetesActivityViewModel(get(), get(), get(), get()) }
      viewModel { FtueDeviceTypeSelectionActivityViewModel(get(), get(), get()) }
      viewModel { WelcomeKitActivityViewModel(get(), get(), get(), get(), get(), get(), get()) }
      viewModel { MinorToAdultTermsActivityViewModel(get()) }
      // This one takes no constructor arguments, so creating it never reads the graph and cannot
      // fail on a missing binding. The same holds for the other empty constructors in this list.
      viewModel { WelcomeInboundNovoActivityViewModel() }
      viewModel { NovoDataShareActivityViewModel() }
      viewModel { NovoMarketingActivityViewModel(get()) }
      viewModel { CloudAccountActivityViewModel(get()) }
      viewModel { ConnectAppsActivityViewModel(get()) }
      // Like the Novo welcome and data-share view models above, this one has an empty constructor,
      // so nothing needs to be bound for it.
      viewModel { CloudConnectionWelcomeActivityViewModel() }
      viewModel { CloudConnectionCredentialsActivityViewModel(get(), get()) }
      viewModel { CloudConnectionSuccessActivityViewModel(get(), get()) }
      viewModel { CloudConnectionErrorActivityViewModel(get(), get(), get(), get()) }
      viewModel { SelectUsbTypeActivityViewModel(get(), get(), get(), get(), get(), get()) }
      viewModel { SyncActivityViewModel(get(), get(), get(), get()) }
      viewModel { DeviceListActivityViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
      // SyncSplashViewModel and SyncSplashActivityViewModel are separate types with separate
      // definitions and different argument counts, two and eight. Asking for one never yields the
      // other.
      viewModel { SyncSplashViewModel(get(), get()) }
      viewModel { SyncSplashActivityViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
      viewModel { DeviceNotFoundActivityViewModel(get(), get()) }
      // Together with the event, device-list and home view models, this is one of the widest
      // constructors here at nine arguments. Every one of those types must be resolvable before
      // this screen can open.
      viewModel { UploaderActivityViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
      viewModel { Op5CloudWelcomeActivityViewModel(get(), get(), get(), get()) }
      viewModel { Op5CloudSuccessActivityViewModel(get(), get(), get(), get(), get()) }
      viewModel { LogbookCarelinkActivityViewModel(get()) }
      // The tutorial view models split into two groups. The light-blue, ready-to-sync and MSB
      // ones, plus the video list, need nothing from the graph, while the Carelink and
      // single-video ones do.
      viewModel { LogbookLightBlueTutorialActivityViewModel() }
      viewModel { LogbookReadyToSyncActivityViewModel() }
      viewModel { LogbookMsbTutorialActivityViewModel() }
      viewModel { VideoTutorialsActivityViewModel() }
      viewModel { LogbookTutorialVideoActivityViewModel(get(), get()) }
      viewModel { PersonalFragmentViewModel(get(), get(), get(), get(), get(), get(), get()) }
      viewModel { ActivationActivityViewModel(get()) }
      viewModel { DeleteAccountActivityViewModel(get(), get(), get()) }
      viewModel { FnLnActivityViewModel(get()) }
      viewModel { EmailPasswordDobActivityViewModel(get()) }
      viewModel { EmailPasswordActivityViewModel(get()) }
      viewModel { WithdrawConsentActivityViewModel(get(), get()) }
      viewModel { InsulinPenAlarmDetailsViewModel(get()) }
      viewModel { LetsAddFoodActivityViewModel(get(), get(), get(), get()) }
      viewModel { DataSharingActivityViewModel(get(), get(), get(), get(), get()) }
      viewModel { CommunicationsActivityViewModel(get(), get(), get(), get()) }
      viewModel { TopTrendCardViewModel(get()) }
      viewModel { LogYourMealsActivityViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
      viewModel { VoiceSearchResultsActivityViewModel(get(), get(), get(), get()) }
      viewModel { RedesignSyncGlucoseDeviceSelectionActivityViewModel(get(), get(), get()) }
      viewModel { RedesignSyncGlucoseDeviceInformationActivityViewModel(get()) }
      viewModel { ManuallyEnterInsulinActivityViewModel(get(), get(), get()) }
      viewModel { RedesignHomeFragmentViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
      viewModel { ProConnectCodeActivityViewModel(get(), get(), get(), get()) }
      viewModel { ProConnectExplanationActivityViewModel(get()) }
      viewModel { WeeklyDailyFragmentViewModel(get(), get(), get(), get(), get()) }
      viewModel { DetailedMealTagActivityViewModel(get()) }
      viewModel { DevActivityViewModel(get()) }
      // LogbookBaseViewModel is registered as a concrete type. A request for it resolves this
      // definition, not any subclass registered elsewhere in this list.
      viewModel { LogbookBaseViewModel(get(), get(), get(), get(), get(), get()) }
      viewModel { DeviceListFragmentViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
      viewModel { RequestSyncViewModel(get(), get(), get()) }
      // This type comes from the com.garvelin.library package, yet it is registered here. Without
      // this line, nothing in this graph can create it, and its six dependencies must also be
      // resolvable from this graph.
      viewModel { GenericFensalorTutorialViewModel(get(), get(), get(), get(), get(), get()) }
      viewModel { HediaTransitionActivityViewModel(get()) }
      viewModel { HediaWebViewActivityViewModel(get(), get(), get()) }
      // All three Hedia view models resolve their arguments like the rest. Adding one to this
      // group needs its own viewModel line, because Koin does not discover constructors by itself.
      viewModel { HediaCalculationDetailsViewModel(get(), get()) }
    }
  }
}
