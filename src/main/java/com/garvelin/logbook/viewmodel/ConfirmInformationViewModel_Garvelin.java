/*
 * Garvelin flavor of the confirm-information view model, whose int title comes from the inherited
 * Garvelin helper.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class ConfirmInformationViewModel_Garvelin extends ConfirmInformationViewModel {
  public ConfirmInformationViewModel_Garvelin(Context context) {
    super(context);
  }

  @Override public int getFlavoredTitle() {
    return getFlavoredTitleGarvelin();
  }
}
