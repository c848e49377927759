/*
 * Garvelin welcome kit view model. The order task returns nothing, and the caller's listener,
 * typed for Void results, is passed unchanged to the inherited Garvelin order helper. The image is
 * an int from the Garvelin helper.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;

import com.garvelin.networking.ApiListener;

public final class WelcomeKitActivityViewModel_Garvelin extends WelcomeKitActivityViewModel {
  public WelcomeKitActivityViewModel_Garvelin(Context context) {
    super(context);
  }

  @Override public void executeProductOrderTask(ApiListener<? super Void> listener) {
    executeProductOrderTaskGarvelin(listener);
  }

  @Override public int getImageDrawable() {
    return getImageDrawableGarvelin();
  }
}
