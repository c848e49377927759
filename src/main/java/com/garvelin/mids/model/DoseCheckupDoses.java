/*
 * Wraps a list of dose records for a dose checkup and answers whether all doses share one value,
 * whether the list is empty and whether a whole-number value lies in the accepted range. Each
 * nested Dose holds a value, an id and two timestamps, and asks MidsManager whether its value is
 * outside the safe range.
 */
package com.garvelin.mids.model;

import com.garvelin.mids.core.MidsManager;

import java.io.Serializable;
import java.util.ArrayList;

public class DoseCheckupDoses {
    /**
     * The constructor stores the list it is given without copying it, so this object and its
     * caller share one list.
     */
    private ArrayList<Dose> mDoses;

    public DoseCheckupDoses(ArrayList<Dose> doses) {
        mDoses = doses;
    }

    /**
     * Each dose is compared with the first dose's value, and the first mismatch returns true, so
     * 5, 5, 6 gives true and 5, 5, 5 gives false. At least one dose is needed, because get(0)
     * throws on an empty list.
     */
    public boolean areDosesInconsistent() {
        double previousDoseValue = mDoses.get(0).getValue();
        for (Dose singleDose : mDoses) {
            double currentDoseValue = singleDose.getValue();
            if (currentDoseValue != previousDoseValue)
                return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return mDoses.isEmpty();
    }

    /**
     * Both bounds are inclusive: 0 and 200 pass, while -1 and 201 fail.
     */
    public static boolean isDoseInRange(int doseValue) {
        return doseValue >= 0 && doseValue <= 200;
    }

    public ArrayList<Dose> getAsArrayList() {
        return mDoses;
    }

    public ArrayList<Dose> getDoseList() {
        return mDoses;
    }

    public static class Dose implements Serializable {
        public double value;
        public String guid;
        public long timestamp;
        public String syncTimestamp;

        public boolean isOutsideSafeRange() {
            return MidsManager.sharedInstance().isOutsideSafeRangeOrAboveMax(value);
        }

        public Dose(String guid, double value, long timestamp, String syncTimestamp) {
            this.guid = guid;
            this.setValue(value);
            this.timestamp = timestamp;
            this.syncTimestamp = syncTimestamp;
        }

        public Dose(){}

        public long getTimestamp() {
            return timestamp;
        }

        public double getValue() {
            return value;
        }

        /**
         * The cast truncates toward zero, so 12.9 becomes 12.
         */
        public int getValueInt() {
            return (int) value;
        }

        public void setValue(double value) {
            this.value = value;
        }
    }
}
