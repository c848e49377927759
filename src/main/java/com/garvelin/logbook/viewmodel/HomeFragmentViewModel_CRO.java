package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class HomeFragmentViewModel_CRO extends HomeFragmentViewModel {
  public HomeFragmentViewModel_CRO(Context context) {
    super(context);
  }

  /**
   * CRO overrides the no-hardware and waiting-hardware hooks, not showHardwareCard as the Garvelin
   * flavor does.
   */
  @Override public void handleUserNoHardware() {
    handleUserNoHardwareCro();
  }

  @Override public void handleUserWaitingHardware() {
    handleUserWaitingHardwareCro();
  }
}
