/*
 * CRO flavor of food speech entry, whose protected app-name hook returns the string from the
 * inherited CRO helper.
 */
package com.garvelin.logbook.viewmodel.event;

import android.content.Context;

public final class AddFoodSpeechActivityViewModel_CRO extends AddFoodSpeechActivityViewModel {
  public AddFoodSpeechActivityViewModel_CRO(Context context) {
    super(context);
  }

  @Override protected String getAppName() {
    return getAppNameCro();
  }
}
