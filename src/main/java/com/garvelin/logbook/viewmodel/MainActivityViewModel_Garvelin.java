/*
 * Garvelin flavor of the main view model, which passes each incoming deep-link intent unchanged to
 * the inherited deepUrlLogbookGarvelinCRO handler.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;
import android.content.Intent;

public final class MainActivityViewModel_Garvelin extends MainActivityViewModel {
  public MainActivityViewModel_Garvelin(Context context) {
    super(context);
  }

  @Override public void deepUrlLogbook(Intent intent) {
    deepUrlLogbookGarvelinCRO(intent);
  }
}
