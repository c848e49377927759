package com.garvelin.logbook.viewmodel;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * CRO flavor of Help. The support link, diagnostic message and legal text all match the Garvelin
 * flavor.
 */
public final class HelpActivityViewModel_CRO extends HelpActivityViewModel {
  public HelpActivityViewModel_CRO(Context context) {
    super(context);
  }

  @Override public int getSupportUri() {
    return getSupportUriGarvelin();
  }

  @Override public SpannableStringBuilder getDiagnosticMessage() {
    return getDiagnosticMessageGarvelin();
  }

  @Override public void appendLegalText(StringBuilder builder) {
    appendLegalTextGarvelin(builder);
  }
}
