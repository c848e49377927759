/*
 * Callback that OnboardingActivity invokes on the main activity after starting MIDS succeeds.
 */
package com.garvelin.mids.activity;

public interface MidsMainActivity {
    void midsUpdated();
}
