package com.garvelin.logbook.viewmodel;

import android.content.Context;

import com.garvelin.networking.ApiListener;

public final class WelcomeKitActivityViewModel_CRO extends WelcomeKitActivityViewModel {
  public WelcomeKitActivityViewModel_CRO(Context context) {
    super(context);
  }

  /**
   * The listener goes straight to the Garvelin order task, so both flavors place orders the same
   * way.
   */
  @Override public void executeProductOrderTask(ApiListener<? super Void> listener) {
    executeProductOrderTaskGarvelin(listener);
  }

  @Override public int getImageDrawable() {
    return getImageDrawableGarvelin();
  }
}
