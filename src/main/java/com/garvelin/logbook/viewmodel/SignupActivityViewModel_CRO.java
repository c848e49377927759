package com.garvelin.logbook.viewmodel;

/**
 * Default constructor only. All three values come from the Garvelin helpers, as in the Garvelin
 * flavor.
 */
public final class SignupActivityViewModel_CRO extends SignupActivityViewModel {

  @Override public int getButtonTextResId() {
    return getButtonTextResIdGarvelin();
  }

  @Override public int getProConnectVisibility() {
    return getProConnectVisibilityGarvelin();
  }

  @Override public int getLogoResId() {
    return getLogoResIdGarvelin();
  }
}
