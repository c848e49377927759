package com.garvelin.logbook.viewmodel;

import android.content.Context;
import android.text.Spanned;

/**
 * Garvelin flavor of the About screen. Every value comes from the matching Garvelin helper in the base
 * class.
 */
public final class AboutActivityViewModel_Garvelin extends AboutActivityViewModel {
  public AboutActivityViewModel_Garvelin(Context context) {
    super(context);
  }

  @Override public int getLogoResId() {
    return getLogoResIdGarvelin();
  }

  @Override public String getVersionText() {
    return getVersionTextGarvelin();
  }

  @Override public String getAppDescriptionText() {
    return getAppDescriptionTextGarvelin();
  }

  @Override public String getMobileRefText() {
    return getMobileRefTextGarvelin();
  }

  /**
   * The CRO flavor returns this same terms text, so a change to the helper shows in both flavors.
   */
  @Override public Spanned getAboutTermsText() {
    return getAboutTermsTextGarvelin();
  }

  @Override public String getMobileUdiText() {
    return getMobileUdiTextGarvelin();
  }
}
