package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class SettingsFragmentViewModel_Garvelin extends SettingsFragmentViewModel {
  public SettingsFragmentViewModel_Garvelin(Context context) {
    super(context);
  }

  /**
   * The base call runs first and its result is discarded. The Garvelin helper supplies the returned
   * value.
   */
  @Override public int showShareDateWithC4C() {
    super.showShareDateWithC4C();
    return showShareDateWithC4CGarvelin();
  }

  /**
   * Same order here: base call first, its result ignored.
   */
  @Override public int showActivationContainer() {
    super.showActivationContainer();
    return showActivationContainerGarvelin();
  }
}
