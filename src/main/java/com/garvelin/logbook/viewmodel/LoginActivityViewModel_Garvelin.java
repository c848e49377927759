/*
 * Garvelin flavor of login, whose sign-up label visibility is an int taken from the inherited
 * Garvelin helper.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class LoginActivityViewModel_Garvelin extends LoginActivityViewModel {
  public LoginActivityViewModel_Garvelin(Context context) {
    super(context);
  }

  @Override public int getSignUpLabelVisibility() {
    return getSignUpLabelVisibilityGarvelin();
  }
}
