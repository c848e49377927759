package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class LoginActivityViewModel_CRO extends LoginActivityViewModel {
  public LoginActivityViewModel_CRO(Context context) {
    super(context);
  }

  /**
   * Unlike most CRO overrides here, this uses its own CRO helper rather than the Garvelin one.
   */
  @Override public int getSignUpLabelVisibility() {
    return getSignUpLabelVisibilityCro();
  }
}
