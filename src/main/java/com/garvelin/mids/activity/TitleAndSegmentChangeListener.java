/*
 * Lets SummaryActivity's fragments retitle it, toggle segments, and open plans.
 */
package com.garvelin.mids.activity;

public interface TitleAndSegmentChangeListener {
    void onActivityTitleChange(String title);
    void onShowGarvelinSegmentedControl(boolean value);
    void onViewTreatmentPlan();
}
