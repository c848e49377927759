/*
 * Registers the app's screen view models on a Koin module, so activities and fragments can obtain
 * them from Koin instead of constructing them. The top-level viewModelModule builds a Koin module
 * and passes it to ViewModelModule, whose invoke adds the definitions to it. Some definitions call
 * a constructor directly and fill its arguments with get(). Others hand the Koin scope and the
 * caller's parameters to a Definition or Factory object. The object holds no state and only acts
 * when invoked during module creation.
 */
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
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Registers the view model factories on a Koin module.
 */
internal object ViewModelModule : (Module) -> Unit {
  /**
   * Takes the module under construction rather than creating one, so the caller decides which
   * Module receives these definitions. It runs once for each module it is applied to, which here
   * is the single module built by viewModelModule.
   */
  override fun invoke(module: Module) {
    // apply makes the passed Module the receiver, so each viewModel call below adds its definition
    // to that module. The Module that apply returns is discarded, because invoke returns Unit.
    module.apply {
      // Each viewModel block is a factory that Koin runs only when an activity or fragment first
      // asks for that type. The instance then lives in the owner's ViewModelStore, so it survives
      // a configuration change, and each new owner gets its own instance. A view model with a
      // *Definition or *Factory object is built by it, with one typed get() per constructor
      // argument; the others take one get() per constructor argument here. Resolution happens at
      // creation time, not when the module loads, so a missing binding only fails when the screen
      // that requests the view model opens.
      viewModel { SelectAddEventActivityViewModelDefinition(this, it) }
      // The registered type is the class the lambda constructs, AddEventBaseActivityViewModel
      // itself. A request for a subclass of it will not match this definition. The lambda never
      // reads it, so any parameters a caller supplies for this type are ignored, and the single
      // argument always comes from the graph by its declared parameter type.
      viewModel { AddEventBaseActivityViewModel(get()) }
      // Passing it forwards the parameters the requesting screen supplied, such as values given
      // through parametersOf. When the caller supplies none, the object receives an empty holder.
      // Any values it reads from there, instead of resolving them with get(), must come from the
      // caller.
      viewModel { ConfirmFoodActivityViewModelDefinition(this, it) }
      viewModel { CustomFoodActivityViewModelDefinition(this, it) }
      // Factory-suffixed objects are called here exactly as Definition-suffixed ones are, with the
      // scope and the caller's parameters. The suffix changes nothing about how this module
      // registers or invokes them.
      viewModel { EventConfirmationActivityViewModelFactory(this, it) }
      viewModel { BarcodeScannerActivityViewModelFactory(this, it) }
      viewModel { FoodSearchFragmentViewModelFactory(this, it) }
      viewModel { SimpleEventActivityViewModelDefinition(this, it) }
      // The first three arguments are resolved only by their parameter types, in constructor
      // order. The fourth must match a definition registered under the qualifier
      // named(CoroutineDispatcherQualifier.IO). An unqualified binding of the same type does not
      // satisfy it, so this screen fails to open if that qualified binding is not in the graph.
      viewModel { EditPenInsulinDoseActivityViewModel(get(), get(), get(), get(named(CoroutineDispatcherQualifier.IO))) }
      // Unlike the dose view model on the line above, the details view model goes through an
      // object that also receives the caller's parameters. Values passed when requesting the
      // details screen can therefore reach it, while values passed for the dose screen are
      // dropped.
      viewModel { EditPenInsulinDoseDetailsActivityViewModelDefinition(this, it) }
      viewModel { AdherenceCardsActivityViewModel(get()) }
      // With an empty constructor, no dependencies are resolved. Creating this view model cannot
      // fail for lack of a binding, and caller parameters are unused.
      viewModel { SetReminderActivityViewModel() }
      viewModel { GetStartedActivityViewModel(get()) }
      viewModel { NovoPostLoginActivityViewModel(get()) }
      viewModel { DiabetesDurationActivityViewModel(get()) }
      viewModel { UnitOfMeasurementActivityViewModel(get()) }
      viewModel { FtueMedicationsActivityViewModel(get()) }
      viewModel { GenderSelectionViewModel(get()) }
      viewModel { TherapyTypeActivityViewModel(get()) }
      viewModel { RootRiskConsentActivityViewModel(get()) }
      // This entry and the consent and guardian-data entries with empty constructors resolve
      // nothing from the graph. The consent and terms entries around them each need one binding of
      // their declared parameter type.
      viewModel { SignupAsMinorActivityViewModel() }
      viewModel { SignupConsentsActivityViewModel() }
      viewModel { UnderstandingBPActivityViewModel(get()) }
      viewModel { SignupGuardianDataActivityViewModel() }
      viewModel { PartnerConsentActivityViewModel(get()) }
      viewModel { ParentalConsentActivityViewModel(get()) }
      viewModel { SignupTermsActivityViewModel(get()) }
      // From here on, every entry delegates to a Definition or Factory object, so what each view
      // model depends on is decided by that object, not by this list.
      viewModel { FtueActivityViewModelDefinition(this, it) }
      viewModel { TimeOnTherapyActivityViewModelDefinition(this, it) }
      viewModel { ProfileOnboardingCompleteActivityViewModelDefinition(this, it) }
      viewModel { TypeOfDiabetesActivityViewModelDefinition(this, it) }
      viewModel { FtueDeviceTypeSelectionActivityViewModelDefinition(this, it) }
      viewModel { WelcomeKitActivityViewModelDefinition(this, it) }
      viewModel { MinorToAdultTermsActivityViewModelDefinition(this, it) }
      viewModel { WelcomeInboundNovoActivityViewModelDefinition(this, it) }
      viewModel { NovoDataShareActivityViewModelDefinition(this, it) }
      viewModel { NovoMarketingActivityViewModelDefinition(this, it) }
      viewModel { CloudAccountActivityViewModelDefinition(this, it) }
      viewModel { ConnectAppsActivityViewModelDefinition(this, it) }
      viewModel { CloudConnectionWelcomeActivityViewModelDefinition(this, it) }
      viewModel { CloudConnectionCredentialsActivityViewModelDefinition(this, it) }
      viewModel { CloudConnectionSuccessActivityViewModelDefinition(this, it) }
      // The error screen of the cloud connection flow uses a Factory object, while the welcome,
      // credentials and success screens above use Definition objects. All four are invoked the
      // same way.
      viewModel { CloudConnectionErrorActivityViewModelFactory(this, it) }
      viewModel { SelectUsbTypeActivityViewModelFactory(this, it) }
      viewModel { SyncActivityViewModelFactory(this, it) }
      viewModel { DeviceListActivityViewModelFactory(this, it) }
      // SyncSplashViewModel and SyncSplashActivityViewModel are separate types with separate
      // definitions. Asking for one never yields the other.
      viewModel { SyncSplashViewModelFactory(this, it) }
      viewModel { SyncSplashActivityViewModelFactory(this, it) }
      viewModel { DeviceNotFoundActivityViewModelFactory(this, it) }
      viewModel { UploaderActivityViewModelFactory(this, it) }
      viewModel { Op5CloudWelcomeActivityViewModelFactory(this, it) }
      viewModel { Op5CloudSuccessActivityViewModelFactory(this, it) }
      // Each tutorial-related entry has its own definition, so a screen asking for one of these
      // types receives only that type's instance, even if the classes share a base type.
      viewModel { LogbookCarelinkActivityViewModelFactory(this, it) }
      viewModel { LogbookLightBlueTutorialActivityViewModelFactory(this, it) }
      viewModel { LogbookReadyToSyncActivityViewModelFactory(this, it) }
      viewModel { LogbookMsbTutorialActivityViewModelFactory(this, it) }
      viewModel { VideoTutorialsActivityViewModelFactory(this, it) }
      viewModel { LogbookTutorialVideoActivityViewModelFactory(this, it) }
      // For a fragment view model, whether the instance is shared with the host activity depends
      // on which ViewModelStore the requesting code asks Koin to use. This definition does not
      // decide that.
      viewModel { PersonalFragmentViewModelFactory(this, it) }
      viewModel { ActivationActivityViewModelFactory(this, it) }
      viewModel { DeleteAccountActivityViewModelFactory(this, it) }
      viewModel { FnLnActivityViewModelFactory(this, it) }
      viewModel { EmailPasswordDobActivityViewModelFactory(this, it) }
      viewModel { EmailPasswordActivityViewModelFactory(this, it) }
      viewModel { WithdrawConsentActivityViewModelFactory(this, it) }
      viewModel { InsulinPenAlarmDetailsViewModelFactory(this, it) }
      viewModel { LetsAddFoodActivityViewModelFactory(this, it) }
      viewModel { DataSharingActivityViewModelFactory(this, it) }
      viewModel { CommunicationsActivityViewModelFactory(this, it) }
      viewModel { TopTrendCardViewModelFactory(this, it) }
      viewModel { LogYourMealsActivityViewModelFactory(this, it) }
      viewModel { VoiceSearchResultsActivityViewModelFactory(this, it) }
      viewModel { RedesignSyncGlucoseDeviceSelectionActivityViewModelFactory(this, it) }
      // Device information uses a Definition object, while the device selection view model on the
      // line above uses a Factory. Both receive the same scope and parameters.
      viewModel { RedesignSyncGlucoseDeviceInformationActivityViewModelDefinition(this, it) }
      viewModel { ManuallyEnterInsulinActivityViewModelDefinition(this, it) }
      viewModel { RedesignHomeFragmentViewModelDefinition(this, it) }
      viewModel { ProConnectCodeActivityViewModelDefinition(this, it) }
      viewModel { ProConnectExplanationActivityViewModelDefinition(this, it) }
      viewModel { WeeklyDailyFragmentViewModelDefinition(this, it) }
      viewModel { DetailedMealTagActivityViewModelDefinition(this, it) }
      viewModel { DevActivityViewModelDefinition(this, it) }
      // The view model with the Base name still gets its own standalone definition and is created
      // for any screen that requests its type directly.
      viewModel { LogbookBaseViewModelDefinition(this, it) }
      viewModel { DeviceListFragmentViewModelDefinition(this, it) }
      viewModel { RequestSyncViewModelDefinition(this, it) }
      // This type comes from the com.garvelin.library package, yet it is registered here. Without
      // this line, nothing in this graph can create it, and its dependencies must also be
      // resolvable from this graph.
      viewModel { GenericFensalorTutorialViewModelDefinition(this, it) }
      viewModel { HediaTransitionActivityViewModelDefinition(this, it) }
      viewModel { HediaWebViewActivityViewModelDefinition(this, it) }
      // Where a definition sits in this list has no effect on when its dependencies are resolved,
      // because no lambda here runs until its view model is requested.
      viewModel { HediaCalculationDetailsViewModelDefinition(this, it) }
    }
  }
}

/** The view models of [ViewModelModule], as the module MyApplication starts Koin with. */
val viewModelModule: Module = module { ViewModelModule(this) }
