package com.garvelin.logbook.viewmodel;

/**
 * Built with the default constructor. The agree text comes from the Garvelin helper.
 */
public final class PreSignupActivityViewModel_CRO extends PreSignupActivityViewModel {
  @Override public String getAgreeText(String termsPrivacyTitle, String privacyPolicyUrl) {
    return getAgreeTextGarvelin(termsPrivacyTitle, privacyPolicyUrl);
  }
}
