/*
 * Supplies the CRO About screen values by forwarding each getter to an inherited helper, and the
 * logo, version, description and mobile reference getters use CRO-specific ones. The logo comes
 * back as an int and the texts as strings. The view model keeps no fields of its own, and the
 * context goes straight to the base constructor.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;
import android.text.Spanned;

public final class AboutActivityViewModel_CRO extends AboutActivityViewModel {
  public AboutActivityViewModel_CRO(Context context) {
    super(context);
  }

  @Override public int getLogoResId() {
    return getLogoResIdCro();
  }

  @Override public String getVersionText() {
    return getVersionTextCro();
  }

  @Override public String getAppDescriptionText() {
    return getAppDescriptionTextCro();
  }

  @Override public String getMobileRefText() {
    return getMobileRefTextCro();
  }

  /**
   * Terms and UDI text reuse the Garvelin helpers, so both flavors show the same content here.
   */
  @Override public Spanned getAboutTermsText() {
    return getAboutTermsTextGarvelin();
  }

  @Override public String getMobileUdiText() {
    return getMobileUdiTextGarvelin();
  }
}
