/*
 * Defines the string tag for each screen of the app's flows, and a mapper that turns a running
 * Activity into its tag. MAPPER checks the activity's runtime type against a fixed list of screen
 * classes, in order, and returns the matching constant. Two screen classes choose between two tags
 * each, based on a boolean extra in the intent that started them. Any activity missing from the
 * list raises IllegalArgumentException, so every screen handed to the mapper needs its own branch
 * here. The Source enum sits alongside the tags but takes no part in the mapping.
 */
package com.garvelin.logbook.flows

import flow.ActivityTagMapper
import android.app.Activity
import com.garvelin.library.activity.WebViewActivity
import com.garvelin.logbook.activity.HistoryActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.PartnerConsentActivity
import com.garvelin.logbook.activity.ShopActivity
import com.garvelin.logbook.activity.ShoppingCartActivity
import com.garvelin.logbook.activity.ftue.ConfirmInformationActivity
import com.garvelin.logbook.activity.ftue.ForgotPasswordActivity
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import com.garvelin.logbook.activity.ftue.GetStartedActivity
import com.garvelin.logbook.activity.ftue.LoginActivity
import com.garvelin.logbook.activity.ftue.NovoDataShareActivity
import com.garvelin.logbook.activity.ftue.NovoMarketingActivity
import com.garvelin.logbook.activity.ftue.NovoPostLoginActivity
import com.garvelin.logbook.activity.ftue.PreSignupActivity
import com.garvelin.logbook.activity.ftue.RootRiskConsentActivity
import com.garvelin.logbook.activity.ftue.SignupActivity
import com.garvelin.logbook.activity.ftue.SignupAsMinorActivity
import com.garvelin.logbook.activity.ftue.SignupConsentsActivity
import com.garvelin.logbook.activity.ftue.SignupGuardianDataActivity
import com.garvelin.logbook.activity.ftue.SignupTermsActivity
import com.garvelin.logbook.activity.ftue.WelcomeInboundNovoActivity
import com.garvelin.logbook.activity.ftue.WelcomeKitActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordDobActivity
import com.garvelin.logbook.activity.ftue.activation.FnLnActivity
import com.garvelin.logbook.activity.ftue.onboarding.DiabetesDurationActivity
import com.garvelin.logbook.activity.ftue.onboarding.FtueMedicationsActivity
import com.garvelin.logbook.activity.ftue.onboarding.GenderSelectionActivity
import com.garvelin.logbook.activity.ftue.onboarding.ProfileOnboardingCompleteActivity
import com.garvelin.logbook.activity.ftue.onboarding.TherapyTypeActivity
import com.garvelin.logbook.activity.ftue.onboarding.TimeOnTherapyActivity
import com.garvelin.logbook.activity.ftue.onboarding.TypeOfDiabetesActivity
import com.garvelin.logbook.activity.ftue.onboarding.UnitOfMeasurementActivity
import com.garvelin.logbook.activity.hedia.HediaErrorActivity
import com.garvelin.logbook.activity.hedia.HediaSyncBgActivity
import com.garvelin.logbook.activity.hedia.HediaTransitionActivity
import com.garvelin.logbook.activity.proconnect.ProConnectActivity
import com.garvelin.logbook.activity.proconnect.ProConnectCodeActivity
import com.garvelin.logbook.activity.proconnect.ProConnectExplanationActivity
import com.garvelin.logbook.activity.proconnect.ProConnectSuccessActivity
import com.garvelin.logbook.activity.redesign.ManuallyEnterInsulinActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.activity.redesign.RedesignAddFoodSpeechActivity
import com.garvelin.logbook.activity.redesign.onboarding.logfood.RedesignLetsAddFoodActivity
import com.garvelin.logbook.activity.redesign.onboarding.logfood.RedesignLogYourMealsActivity
import com.garvelin.logbook.activity.redesign.onboarding.logfood.RedesignVoiceSearchResultsActivity
import com.garvelin.logbook.activity.redesign.onboarding.syncglucosedevice.RedesignSyncGlucoseDeviceInformationActivity
import com.garvelin.logbook.activity.redesign.onboarding.syncglucosedevice.RedesignSyncGlucoseDeviceSelectionActivity
import com.garvelin.logbook.activity.sync.CloudAccountActivity
import com.garvelin.logbook.activity.sync.CloudConnectionCredentialsActivity
import com.garvelin.logbook.activity.sync.CloudConnectionErrorActivity
import com.garvelin.logbook.activity.sync.CloudConnectionSuccessActivity
import com.garvelin.logbook.activity.sync.CloudConnectionWelcomeActivity
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.DeviceNotFoundActivity
import com.garvelin.logbook.activity.sync.Op5CloudSuccessActivity
import com.garvelin.logbook.activity.sync.Op5CloudWelcomeActivity
import com.garvelin.logbook.activity.sync.SelectUsbTypeActivity
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.activity.sync.UploaderActivity

object FlowConstants {
    /**
     * A screen is identified by this text, not by the constant's name. Every value below is
     * distinct, so no two screens report the same tag. Const vals are inlined into callers at
     * compile time, so changing a value means rebuilding all code that reads it.
     */
    const val ONBOARDING = "onboarding"
    const val ROOT_RISK_CONSENT = "rootRiskConsent"
    const val PRE_SIGNUP = "preSignup"
    const val LOGIN = "login"
    const val FORGOT_PASSWORD = "forgotPassword"
    const val SIGNUP = "signup"
    const val SIGNUP_TERMS = "signupTerms"
    const val SIGNUP_GUARDIAN_DATA = "signupGuardianData"
    const val SIGNUP_CONSTENTS = "signupConsents"
    const val SIGNUP_AS_MINOR = "signupAsMinor"
    const val NOVO_POST_LOGIN = "novoPostLogin"
    const val TYPE_OF_DIABETES = "typeOfDiabetes"
    const val DIABETES_DURATION = "diabetesDuration"
    const val THERAPY_TYPE = "therapyType"
    const val UNIT_OF_MEASUREMENT = "unitOfMeasurement"
    /**
     * Both medications tags belong to the single FtueMedicationsActivity class. MAPPER picks
     * between them from an intent extra, so that one screen can fill two places in a flow.
     */
    const val FTUE_MEDICATIONS_1 = "ftueMedications1"
    const val FTUE_MEDICATIONS_2 = "ftueMedications2"
    const val TIME_ON_THERAPY = "timeOnTherapy"
    const val DEVICE_TYPE_SELECTION = "deviceTypeSelection"
    const val DEVICE_LIST = "deviceList"
    const val SELECT_USB = "selectUsb"
    const val CONFIRM_INFORMATION = "confirmInformation"
    const val WELCOME_KIT = "welcomeKit"
    const val GET_STARTED = "getStarted"
    const val SHOPPING_CART = "shoppingCart"
    const val SHOP = "shop"
    const val MAIN_ACTIVITY = "mainActivity"
    const val HISTORY_ACTIVITY = "historyActivity"
    const val CLOUD_ACCOUNT = "cloudAccount"
    const val CLOUD_CONNECTION_CREDENTIALS = "cloudConnectionCredentials"
    const val CLOUD_CONNECTION_WELCOME = "cloudConnectionWelcome"
    const val CLOUD_CONNECTION_SUCCESS = "cloudConnectionSuccess"
    const val CLOUD_CONNECTION_ERROR = "cloudConnectionError"
    const val HEDIA_SYNC_BG_ACTIVITY = "hediaSyncBgActivity"
    const val HEDIA_ERROR_ACTIVITY = "hediaErrorActivity"
    const val HEDIA_TRANSITION_ACTIVITY = "hediaTransitionActivity"
    const val PARTNER_CONSENT_ACTIVITY = "partnerConsentActivity"
    const val OP5_CLOUD_WELCOME = "op5CloudWelcome"
    const val OP5_CLOUD_SUCCESS = "op5CloudSuccess"
    /**
     * Returned for SyncActivity, while UPLOADER_TUTORIAL is returned for UploaderActivity. These
     * tag names differ from their class names, so trace a screen by value, not by class name.
     */
    const val SYNC_TUTORIAL = "syncTutorial"
    const val UPLOADER_TUTORIAL = "uploaderTutorial"
    /**
     * WebViewActivity comes from the shared library package but is mapped here as well. Every web
     * view inside these flows therefore reports this one tag, whatever page it shows.
     */
    const val WEB_VIEW = "webView"
    const val FN_LN = "fnLn"
    const val EMAIL_PASSWORD_DOB = "emailPasswordDob"
    const val EMAIL_PASSWORD = "emailPassword"


    const val WELCOME_INBOUND_NOVO_ACTIVITY = "welcomeInboundNovoActivity"
    const val NOVO_DATA_SHARE_ACTVITY = "novoDataShareActivity"
    const val NOVO_MARKETING_ACTIVITY = "novoMarketingActivity"
    const val INBOUND_NOVO_USER_FLOW = "inboundNovoUserFlow"

    const val REDESIGN_LOG_YOUR_MEALS_ACTIVITY = "redesignLogYourMealsActivity "
    const val REDESIGN_LETS_ADD_FOOD_ACTIVITY = "redesignLetsAddFoodActivity"
    const val REDESIGN_VOICE_SEARCH_RESULTS_ACTIVITY = "redesignVoiceSearchResultsActivity"
    const val REDESIGN_ADD_FOOD_SPEECH_ACTIVITY = "redesignAddFoodSpeechActivity"
    const val REDESIGN_ADD_EVENT_ACTIVITY = "redesignAddEventActivity"
    /**
     * Has no class of its own: MAPPER returns it for RedesignAddEventActivity, in place of the tag
     * above, when the launching intent sets skip_voice_add to true.
     */
    const val REDESIGN_ADD_EVENT_ACTIVITY_WITH_REBASE = "redesignAddEventActivityWithRebase"
    const val REDESIGN_SYNC_GLUCOSE_DEVICE_INFORMATION_ACTIVITY = "redesignSyncGlucoseDeviceInformationActivity"
    const val REDESIGN_SYNC_GLUCOSE_DEVICE_SELECTION_ACTIVITY = "redesignSyncGlucoseDeviceSelectionActivity"

    const val REDESIGN_GENDER_SELECTION_ACTIVITY = "redesignGenderSelectionActivity"
    const val REDESIGN_PROFILE_ONBOARDING_COMPLETE_ACTIVITY = "redesignProfileOnboardingCompleteActivity"

    const val MANUALLY_ENTER_INSULIN_ACTIVITY = "manuallyEnterInsulin"
    const val DEVICE_NOT_FOUND_ACTIVITY = "deviceNotFoundActivity"

    const val REDESIGN_SYNC_TUTORIAL = "redesignSyncTutorial"

    const val PROCONNECT_ACTIVITY = "proconnectActivity"
    const val PROCONNECT_CODE_ACTIVITY = "proconnectCodeActivity"
    const val PROCONNECT_EXPLANATION_ACTIVITY = "proconnectExplanationActivity"
    const val PROCONNECT_SUCCESS_ACTIVITY = "proconnectSucessActivity"

    /**
     * Declared next to the tags, but MAPPER never reads it, so these values play no part in
     * choosing a screen's tag.
     */
    enum class Source {
        ONBOARDING,
        SYNC,
        OTHER,
        DEEPLINK_TUTORIAL
    }

    // Maps each flow screen to its tag; unknown activities are rejected.
    @JvmField
    val MAPPER: ActivityTagMapper = object : ActivityTagMapper {
        // Branches are tested top to bottom and the first is-match wins. If a listed class ever
        // extends another listed class, the subclass branch must come first, or the screen will
        // report its parent's tag. The result depends only on the activity's class, plus one
        // boolean intent extra for two of the classes. Nothing is cached, so repeated calls agree
        // as long as the intent is unchanged. A new screen needs both a constant and a branch
        // here, or the else branch throws for it.
        override fun tagForActivity(activity: Activity): String = when (activity) {
            is LoginActivity -> LOGIN
            is ForgotPasswordActivity -> FORGOT_PASSWORD
            is RootRiskConsentActivity -> ROOT_RISK_CONSENT
            is PreSignupActivity -> PRE_SIGNUP
            is SignupActivity -> SIGNUP
            is SignupTermsActivity -> SIGNUP_TERMS
            is NovoPostLoginActivity -> NOVO_POST_LOGIN
            is SignupAsMinorActivity -> SIGNUP_AS_MINOR
            is SignupConsentsActivity -> SIGNUP_CONSTENTS
            is SignupGuardianDataActivity -> SIGNUP_GUARDIAN_DATA
            is TypeOfDiabetesActivity -> TYPE_OF_DIABETES
            is DiabetesDurationActivity -> DIABETES_DURATION
            is TherapyTypeActivity -> THERAPY_TYPE
            is UnitOfMeasurementActivity -> UNIT_OF_MEASUREMENT
            is FtueMedicationsActivity -> {
                // getBooleanExtra falls back to false when firstScreen is absent. An
                // FtueMedicationsActivity started without that extra is tagged ftueMedications2,
                // while firstScreen=true gives ftueMedications1.
                if (activity.intent.getBooleanExtra("firstScreen", false)) FTUE_MEDICATIONS_1 else FTUE_MEDICATIONS_2
            }
            is TimeOnTherapyActivity -> TIME_ON_THERAPY
            is FtueDeviceTypeSelectionActivity -> DEVICE_TYPE_SELECTION
            is DeviceListActivity -> DEVICE_LIST
            is SelectUsbTypeActivity -> SELECT_USB
            is ShoppingCartActivity -> SHOPPING_CART
            is ShopActivity -> SHOP
            is MainActivity -> MAIN_ACTIVITY
            is ConfirmInformationActivity -> CONFIRM_INFORMATION
            is WelcomeKitActivity -> WELCOME_KIT
            is GetStartedActivity -> GET_STARTED
            is CloudAccountActivity -> CLOUD_ACCOUNT
            is CloudConnectionWelcomeActivity -> CLOUD_CONNECTION_WELCOME
            is CloudConnectionCredentialsActivity -> CLOUD_CONNECTION_CREDENTIALS
            is CloudConnectionSuccessActivity -> CLOUD_CONNECTION_SUCCESS
            is CloudConnectionErrorActivity -> CLOUD_CONNECTION_ERROR
            is Op5CloudWelcomeActivity -> OP5_CLOUD_WELCOME
            is Op5CloudSuccessActivity -> OP5_CLOUD_SUCCESS
            is SyncActivity -> SYNC_TUTORIAL
            is UploaderActivity -> UPLOADER_TUTORIAL
            is WebViewActivity -> WEB_VIEW
            is FnLnActivity -> FN_LN
            is EmailPasswordDobActivity -> EMAIL_PASSWORD_DOB
            is EmailPasswordActivity -> EMAIL_PASSWORD
            is WelcomeInboundNovoActivity -> WELCOME_INBOUND_NOVO_ACTIVITY
            is NovoDataShareActivity -> NOVO_DATA_SHARE_ACTVITY
            is NovoMarketingActivity -> NOVO_MARKETING_ACTIVITY
            is RedesignLogYourMealsActivity -> REDESIGN_LOG_YOUR_MEALS_ACTIVITY
            is RedesignLetsAddFoodActivity -> REDESIGN_LETS_ADD_FOOD_ACTIVITY
            is RedesignVoiceSearchResultsActivity -> REDESIGN_VOICE_SEARCH_RESULTS_ACTIVITY
            is RedesignAddFoodSpeechActivity -> REDESIGN_ADD_FOOD_SPEECH_ACTIVITY
            is RedesignAddEventActivity -> if (activity.intent.getBooleanExtra("skip_voice_add", false)) {
                // A missing skip_voice_add extra reads as false, so only an intent that explicitly
                // sets it to true reaches this rebase tag.
                REDESIGN_ADD_EVENT_ACTIVITY_WITH_REBASE
            } else { REDESIGN_ADD_EVENT_ACTIVITY }
            is HistoryActivity -> HISTORY_ACTIVITY
            is RedesignSyncGlucoseDeviceInformationActivity -> REDESIGN_SYNC_GLUCOSE_DEVICE_INFORMATION_ACTIVITY
            is RedesignSyncGlucoseDeviceSelectionActivity -> REDESIGN_SYNC_GLUCOSE_DEVICE_SELECTION_ACTIVITY
            is GenderSelectionActivity -> REDESIGN_GENDER_SELECTION_ACTIVITY
            is ProfileOnboardingCompleteActivity -> REDESIGN_PROFILE_ONBOARDING_COMPLETE_ACTIVITY
            is ManuallyEnterInsulinActivity -> MANUALLY_ENTER_INSULIN_ACTIVITY
            is DeviceNotFoundActivity -> DEVICE_NOT_FOUND_ACTIVITY
            is ProConnectActivity -> PROCONNECT_ACTIVITY
            is ProConnectCodeActivity -> PROCONNECT_CODE_ACTIVITY
            is ProConnectExplanationActivity -> PROCONNECT_EXPLANATION_ACTIVITY
            is ProConnectSuccessActivity -> PROCONNECT_SUCCESS_ACTIVITY
            is PartnerConsentActivity -> PARTNER_CONSENT_ACTIVITY
            is HediaSyncBgActivity -> HEDIA_SYNC_BG_ACTIVITY
            is HediaTransitionActivity -> HEDIA_TRANSITION_ACTIVITY
            is HediaErrorActivity -> HEDIA_ERROR_ACTIVITY
            else -> throw IllegalArgumentException("Unable to infer tag for activity: $activity")
        }
    }
}
