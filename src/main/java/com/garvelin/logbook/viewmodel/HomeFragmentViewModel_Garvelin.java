/*
 * Garvelin flavor of the home view model, which overrides only showHardwareCard and passes both
 * flags, in order, to showHardwareCardGarvelinNovo.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class HomeFragmentViewModel_Garvelin extends HomeFragmentViewModel {
  public HomeFragmentViewModel_Garvelin(Context context) {
    super(context);
  }

  @Override public void showHardwareCard(boolean isActivated, boolean isStatusVisible) {
    showHardwareCardGarvelinNovo(isActivated, isStatusVisible);
  }
}
