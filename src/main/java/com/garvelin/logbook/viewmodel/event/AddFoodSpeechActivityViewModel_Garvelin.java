package com.garvelin.logbook.viewmodel.event;

import android.content.Context;

public final class AddFoodSpeechActivityViewModel_Garvelin extends AddFoodSpeechActivityViewModel {
  public AddFoodSpeechActivityViewModel_Garvelin(Context context) {
    super(context);
  }

  /**
   * Protected, so only the view model hierarchy calls it. It returns the Garvelin app name.
   */
  @Override protected String getAppName() {
    return getAppNameGarvelin();
  }
}
