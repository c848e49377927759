/*
 * Garvelin signup view model with only the default constructor, in which each of the three int
 * getters forwards to the matching inherited Garvelin helper.
 */
package com.garvelin.logbook.viewmodel;

public final class SignupActivityViewModel_Garvelin extends SignupActivityViewModel {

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
