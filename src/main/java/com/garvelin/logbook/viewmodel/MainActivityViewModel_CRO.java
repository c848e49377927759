package com.garvelin.logbook.viewmodel;

import android.content.Context;
import android.content.Intent;

public final class MainActivityViewModel_CRO extends MainActivityViewModel {
  public MainActivityViewModel_CRO(Context context) {
    super(context);
  }

  /**
   * Deep links go through the combined Garvelin/CRO handler, which both flavors share.
   */
  @Override public void deepUrlLogbook(Intent intent) {
    deepUrlLogbookGarvelinCRO(intent);
  }
}
