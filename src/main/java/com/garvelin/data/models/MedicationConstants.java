/*
 * Shared constants for medication names, unit strings and type labels, plus two enums: InsulinType
 * turns labels into insulin kinds, and MedicationType classifies a medication object by its class
 * and units. Each enum exposes an index equal to its declaration position, a type label and a
 * units string.
 */
package com.garvelin.data.models;

import com.garvelin.data.gkmodels.meds.GKInjectableMedication;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.gkmodels.meds.GKOralMedication;
import com.garvelin.data.gkmodels.meds.GKOtherMedication;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MedicationConstants {

    public static final String DEFAULT_INSULIN_NAME = "Insulin";
    public static final String DEFAULT_MEDICATION_NAME = "Medication";
    public static final String MEDICATION_NAME_BASAL = "Basal";
    public static final String MEDICATION_NAME_BOLUS = "Bolus";
    public static final String MEDICATION_NAME_PREMIXED = "Premixed";

    public static final String MEDICATION_UNITS_UNIT = "unit";
    public static final String MEDICATION_UNITS_UNITS = "units";
    public static final String MEDICATION_UNITS_MG = "mg";

    /**
     * These labels match the typeConstant strings used by the enums below.
     */
    public static final String MEDICATION_TYPE_INSULIN = "Insulin";
    public static final String MEDICATION_TYPE_ORAL = "OralMedication";
    public static final String MEDICATION_TYPE_INJECTABLE = "InjectableMedication";
    public static final String MEDICATION_TYPE_OTHER = "OtherMedication";

    public static final int DEFAULT_INSULIN_INDEX = 3;
    public static final int DEFAULT_MEDICATION_INDEX = 2;

    public static final String INSULIN_TYPE_BASAL = "Basal";
    public static final String INSULIN_TYPE_BOLUS = "Bolus";
    public static final String INSULIN_TYPE_PREMIXED = "Premixed";

    private static ArrayList<GKMedication> mMedications;

    public enum InsulinType {
        /**
         * Gson reads and writes these in lowercase, while typeConstant holds the capitalized
         * label.
         */
        @SerializedName("basal")
        BASAL (0, "Basal"),
        @SerializedName("bolus")
        BOLUS (1, "Bolus"),
        @SerializedName("premixed")
        PREMIXED (2, "Premixed");

        private final int value;
        private final String typeConstant;
        InsulinType(int value, String typeConstant){
            this.value = value;
            this.typeConstant = typeConstant;
        }

        /**
         * Case-insensitive match on the label, so "bolus" or "BOLUS" gives BOLUS; null or an
         * unknown label gives null.
         */
        public static InsulinType getFromString(String insulinType){
            if (insulinType == null){
                return null;
            }
            else if (insulinType.equalsIgnoreCase(InsulinType.BASAL.getTypeConstant())){
                return InsulinType.BASAL;
            }
            else if (insulinType.equalsIgnoreCase(InsulinType.BOLUS.getTypeConstant())){
                    return InsulinType.BOLUS;
            }
            else if (insulinType.equalsIgnoreCase(InsulinType.PREMIXED.getTypeConstant())){
                return InsulinType.PREMIXED;
            }
            return null;
        }

        public int getIndex() { return value; }
        public String getTypeConstant() { return typeConstant; }
        /**
         * Every insulin type reports "units".
         */
        public String getUnitsConstant() { return MedicationConstants.MEDICATION_UNITS_UNITS; }
    }

    /**
     * Type labels are not unique: OTHER, ORAL_INJECTABLE and ALL all use "OtherMedication", so a
     * label alone cannot identify a constant.
     */
    public enum MedicationType {
        INSULIN (0, "Insulin", "units"),
        ORAL (1, "OralMedication", "mg"),
        INJECTABLE (2, "InjectableMedication", "mg"),
        OTHER (3, "OtherMedication", "units"),
        ORAL_INJECTABLE (4, "OtherMedication", "mg"),
        ALL (5, "OtherMedication", "units");

        private final int value;
        private final String typeConstant;
        private final String unitsConstant;
        MedicationType(int value, String typeConstant, String unitsConstant) {
            this.value = value;
            this.typeConstant = typeConstant;
            this.unitsConstant = unitsConstant;
        }

        /**
         * Tests the class in the order insulin, oral, injectable, other; an other-medication with
         * units "units" is OTHER, one with "mg" is ORAL_INJECTABLE, and any other value, such as
         * "unit", falls through to ALL.
         */
        public static MedicationType fromMedication(GKMedication medication) {
            if (medication instanceof GKInsulin)
                return INSULIN;
            if (medication instanceof GKOralMedication)
                return ORAL;
            if (medication instanceof GKInjectableMedication)
                return INJECTABLE;
            if (medication instanceof GKOtherMedication) {
                // Exact, case-sensitive comparison; units must be non-null here or equals throws
                // NullPointerException.
                if (medication.units.equals(MEDICATION_UNITS_UNITS))
                    return OTHER;
                else if (medication.units.equals(MEDICATION_UNITS_MG))
                    return ORAL_INJECTABLE;
            }
            // Also reached for null or for any unlisted medication class, since instanceof is
            // false for null.
            return ALL;
        }

        public int getIndex() { return value; }
        public String getTypeConstant() { return typeConstant; }
        public String getUnitsConstant() { return unitsConstant; }
    }

}
