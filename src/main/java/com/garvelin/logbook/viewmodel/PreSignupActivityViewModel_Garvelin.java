/*
 * Garvelin pre-signup view model with the default constructor, which passes both strings, in
 * order, to the inherited Garvelin agree-text helper.
 */
package com.garvelin.logbook.viewmodel;

public final class PreSignupActivityViewModel_Garvelin extends PreSignupActivityViewModel {
  @Override public String getAgreeText(String termsPrivacyTitle, String privacyPolicyUrl) {
    return getAgreeTextGarvelin(termsPrivacyTitle, privacyPolicyUrl);
  }
}
