/*
 * Holds the state of the signup terms screen and reads its inputs from the Intent given to setUp,
 * which must run before any method that reads that intent. saveConsents writes the user's choices
 * back into the intent as extras and caches them in consents; getSignupTermsBundle then prefers
 * that cache and adds the current error to it. activate goes through FtueManager and passes in a
 * callback that reopens the email/password screen. After success, handleActivationSuccess logs a
 * QR event when that flag is set and starts the post-activation onboarding flow.
 * saveConsentsAndServerSync sends agreements separately through ConsentsManager.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.models.Country
import com.garvelin.data.models.SignupConsents
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.ftue.ConsentGroup
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordDobActivity
import com.garvelin.logbook.flows.onboardingFlowPostActivation
import com.garvelin.logbook.ftue.FtueManager
import com.garvelin.logbook.utility.AssetsProvider
import com.garvelin.logbook.utility.AssetsUtil

import flavor.FactoryRegistry

import flow.FlowCoordinator

import java.util.Locale

import org.koin.core.component.inject

class SignupTermsActivityViewModel(val context: Context) : ViewModel(), AssetsProvider {
  override val assetsUtil: AssetsUtil by inject()
  var fragmentDestroyed: Boolean = false
  var consents: Bundle? = null
  var smsChecked: Boolean = false
  var error: String? = null
  var networkCallTriggered: Boolean = false
  /**
   * This is a lateinit property set only by setUp, so reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var intent: Intent

  val showSmsModal: Boolean
    get() = smsChecked && !fragmentDestroyed

  private fun isMobileActivation(): Boolean {
    // It defaults to true when the extra is missing, so errors then reopen the date-of-birth
    // variant.
    return intent.getBooleanExtra("isMobileActivation", true)
  }

  private fun reopenActivationActivityOnError(activity: LogbookBaseActivity) {
    val clazz: Class<*>
    if (isMobileActivation()) {
      clazz = EmailPasswordDobActivity::class.java
    } else {
      clazz = EmailPasswordActivity::class.java
    }
    val intent = Intent(activity, clazz)
    // CLEAR_TOP with SINGLE_TOP reuses an existing instance and removes the activities above it,
    // rather than stacking a new copy.
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    // All current extras are copied so the reopened form keeps its inputs, with activationError
    // added on top.
    intent.putExtras(activity.intent)
    intent.putExtra("activationError", true)
    activity.startActivity(intent)
  }

  fun activate(activity: LogbookBaseActivity, observer: Observer<Any>) {
    FactoryRegistry.create(FtueManager::class.java, activity, GKUser.EnrollmentType.NONE)
        .activateUser(observer) { reopenActivationActivityOnError(activity) }
  }

  fun getAgreeText(smsCheckBoxText: String, smsMessages: String): String {
    // Only exact de_DE takes the first branch. For example, "Ich stimme SMS zu" with "SMS" gives
    // "Ich stimme ". Other locales remove every occurrence, so "Agree to SMS messages" with "SMS
    // messages" gives "Agree to ".
    return when (Locale.getDefault()) {
      Locale.GERMANY -> {
        val index = smsCheckBoxText.indexOf(smsMessages)
        smsCheckBoxText.substring(0, index)
      }
      else -> {
        smsCheckBoxText.replace(smsMessages, "")
      }
    }
  }

  fun getCountryOfResidence(): String? {
    return intent.getStringExtra("countryOfResidence")
  }

  fun getGarvelinMarketingMessage(): String {
    return context.getString(
        R.string.garvelin_marketing_communications_message,
        Country.getSupportEmail(intent.getStringExtra("countryOfResidence")!!))
  }

  fun getIntent(link: String): Intent {
    return Intent(Intent.ACTION_VIEW, Uri.parse(link))
  }

  fun getSignupTermsBundle(): Bundle {
    // It uses the bundle cached by saveConsents when there is one and falls back to the intent
    // extras otherwise. shareError, which may be null, is written into that same bundle.
    return (consents ?: intent.extras!!).apply { putString("shareError", error) }
  }

  fun handleActivationSuccess(context: Context) {
    val userRegistrationStartDate = intent.getStringExtra("date")
    // This is logged only for QR activations, and the start timestamp may be null if no "date"
    // extra was passed.
    if (intent.getBooleanExtra("isQrActivation", false)) {
      EventLogging.logEvent(
          EventLoggingConstants.AnalyticsEvent.ACTIVATION_QR_CODE_REGISTERED_PROFILE,
          EventLoggingConstants.EventProperty.REGISTRATION_START_TIMESTAMP,
          userRegistrationStartDate)
    }
    FlowCoordinator.start(context.onboardingFlowPostActivation(), context)
  }

  fun isActivationFlow(): Boolean {
    return intent.getBooleanExtra("isActivationFlow", false)
  }

  fun isNovoInboundUserFlow(): Boolean {
    return intent.getBooleanExtra("isInboundNovoUserFlow", false)
  }

  fun isSmsCheckBoxEnabled(): Boolean {
    // Inbound Novo users qualify when the stored user has a non-empty phone number. Others depend
    // on the phoneNumberValid extra, which defaults to false.
    return if (isNovoInboundUserFlow()) {
      !AppPreferences.getGKUser(context)?.phoneNumber.isNullOrEmpty()
    } else {
      intent.getBooleanExtra("phoneNumberValid", false)
    }
  }

  fun saveConsents(group: ConsentGroup): Bundle? {
    // The SMS choice is kept as its own boolean extra and is not part of the consents list.
    intent.putExtra("sms", group.sms)
    val agreements = arrayListOf<String>()
    if (group.updates) agreements.add(SignupConsents.EMAIL.value)
    if (group.terms) agreements.add(SignupConsents.TERMS_OF_USE.value)
    if (group.privacyPolicy) agreements.add(SignupConsents.PRIVACY.value)
    // Parental consent is added whenever a guardianEmail extra exists, whatever the group's
    // choices are.
    if (intent.getStringExtra("guardianEmail") != null) {
      agreements.add(SignupConsents.PARENTAL.value)
    }

    intent.putStringArrayListExtra("consents", agreements)
    return intent.extras.also { consents = it }
  }

  fun saveConsentsAndServerSync(group: ConsentGroup) {
    // Only choices that are true are sent, each as AGREE. SMS and unchecked choices send nothing.
    val agreements = arrayListOf<Pair<GKConsent.AgreementType, GKConsent.Choice>>()
    if (group.updates)
        agreements.add(Pair(GKConsent.AgreementType.EMAIL, GKConsent.Choice.AGREE))
    if (group.terms)
        agreements.add(Pair(GKConsent.AgreementType.TERMS_OF_USE, GKConsent.Choice.AGREE))
    if (group.privacyPolicy)
        agreements.add(Pair(GKConsent.AgreementType.PRIVACY, GKConsent.Choice.AGREE))
    ConsentsManager.consentTo(agreements)
  }

  fun setUp(intent: Intent) {
    this.intent = intent
  }
}
