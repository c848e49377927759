/*
 * Garvelin flavor of Help, forwarding each hook to its inherited Garvelin helper. appendLegalText
 * returns nothing and hands the caller's builder on unchanged, so any text the helper adds ends up
 * there.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;
import android.text.SpannableStringBuilder;

public final class HelpActivityViewModel_Garvelin extends HelpActivityViewModel {
  public HelpActivityViewModel_Garvelin(Context context) {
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
