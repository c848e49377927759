/*
 * Holds the fasting blood glucose readings gathered for a dose checkup and derives three things
 * from them: a low-reading test, one summary value and the attribute array attached to a patient
 * adjustment. The readings are copied into a new list when the object is built. The summary also
 * reads the current treatment plan from MidsManager to choose between the average reading and the
 * lowest one.
 */
package com.garvelin.mids.model;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.ConversionUtil;

import java.util.ArrayList;
import java.util.List;

public class DoseCheckupFbgs {
    private boolean mHasEmptyDays;
    public final List<GKReading> fbgs;

    public DoseCheckupFbgs(List<GKReading> fbgs, boolean hasEmptyDays) {
        this.fbgs = new ArrayList<>(fbgs);
        this.mHasEmptyDays = hasEmptyDays;
    }

    /**
     * Replaces the HI and LO sentinel readings with their interpreted values and returns any other
     * value unchanged.
     */
    private static double normalizeBgValue(double bgValue) {
        if (bgValue == GKReading.BG_VALUE_HI) {
            bgValue = GKReading.BG_INTERPRETED_VALUE_HI;
        } else if (bgValue == GKReading.BG_VALUE_LO) {
            bgValue = GKReading.BG_INTERPRETED_VALUE_LO;
        }
        return bgValue;
    }

    /**
     * Uses the raw reading values and returns true as soon as one reading is strictly below the
     * threshold. An empty list gives false.
     */
    public boolean areFbgsLow(int hypoThreshold) {
        boolean hasLowFbg = false;

        for (GKReading fbg : fbgs) {
            if (fbg.getBgValue() < hypoThreshold) {
                hasLowFbg = true;
                break;
            }
        }

        return hasLowFbg;
    }

    /**
     * Returns 0 when there are no readings. Otherwise it adds up the readings in mg/dL after
     * mapping HI and LO, and tracks the lowest reading as it goes. If there is a plan and that
     * lowest reading is below the plan's hypo threshold, the mapped lowest reading is returned. If
     * not, the mean is floored in mg/dL and converted back to internal units: readings of 100 and
     * 105 mg/dL give floor(102.5) = 102.
     */
    public double getAverageFbgRounded() {
        if (fbgs == null || fbgs.isEmpty()) {
            return 0;
        }

        double minimumFbg = ConversionUtil.internalToMgdl(fbgs.get(0).getBgValue());
        double sum = 0;
        int count = 0;

        for (GKReading fbg : fbgs) {
            double currentFbgValue = normalizeBgValue(fbg.bg.intValue());
            sum += ConversionUtil.internalToMgdl((int) currentFbgValue);
            count++;

            if (ConversionUtil.internalToMgdl(fbg.getBgValue()) < minimumFbg) {
                minimumFbg = ConversionUtil.internalToMgdl(fbg.getBgValue());
            }
        }

        GKTreatmentPlan currentPlan = MidsManager.sharedInstance().getTreatmentPlan();

        if (currentPlan != null
                && ConversionUtil.mgdlToInternal(minimumFbg) < currentPlan.safetyInstructions.hypoThreshold) {
            return normalizeBgValue(ConversionUtil.mgdlToInternal(minimumFbg));
        }

        return count == 0 ? 0 : ConversionUtil.mgdlToInternal(Math.floor(sum / count));
    }

    public int getValidFbgCount() {
        return fbgs.size();
    }

    /**
     * Builds one attribute per reading in list order, copying the reading's value and both of its
     * timestamps. With no readings it returns null rather than an empty array.
     */
    public GKPatientAdjustment.Attribute[] toFbgValues() {
        if (fbgs == null || fbgs.isEmpty()) {
            return null;
        }

        GKPatientAdjustment.Attribute[] fbgValues = new GKPatientAdjustment.Attribute[fbgs.size()];

        for (int i = 0; i < fbgValues.length; i++) {
            GKReading fbg = fbgs.get(i);
            GKPatientAdjustment.Attribute attribute = new GKPatientAdjustment.Attribute();
            attribute.value = fbg.bg.doubleValue();
            attribute.timestamp = fbg.timestampGMT;
            attribute.syncTimestamp = fbg.syncTimestamp;
            fbgValues[i] = attribute;
        }

        return fbgValues;
    }

    public boolean hasEmptyDays() {
        return mHasEmptyDays;
    }
}
