package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class ConfirmInformationViewModel_CRO extends ConfirmInformationViewModel {
  public ConfirmInformationViewModel_CRO(Context context) {
    super(context);
  }

  /**
   * CRO shows the same title as the Garvelin flavor by calling the Garvelin helper.
   */
  @Override public int getFlavoredTitle() {
    return getFlavoredTitleGarvelin();
  }
}
