/*
 * Fixed set of onboarding screen identifiers, in declaration order.
 */
package com.garvelin.logbook.ui;

public enum OnboardingScreen {
  FTUE,
  LOGIN,
  PRE_SIGNUP,
  SIGNUP_TERMS,
  SIGNUP_CONSENTS,
  SIGNUP,
  ACTIVATION,
  C4C
}
