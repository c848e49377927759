/*
 * Maps each user event subtype constant to a fixed text label and back: getEventSubType gives the
 * label, and fromString finds the constant whose label matches, returning null when none does.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum UserEventSubType {

    EventSubTypeNone("None"),

    HealthSubTypeAlcohol("Alcohol"),
    HealthSubTypeCycle("Cycle"),
    HealthSubTypeIllness("Illness"),
    HealthSubTypeLowSymptoms("LowSymptoms"),
    HealthSubTypeHighSymptoms("HighSymptoms"),
    HealthSubTypeStress("Stress"),

    ExerciseSubTypeLight("Light"),
    ExerciseSubTypeMedium("Medium"),
    ExerciseSubTypeHeavy("Heavy"),

    InsulinSubTypeLong("Long-Acting"),
    InsulinSubTypeFast("Fast-Acting"),

    CarbsSubTypeMeal("Carbs-Meal"),
    CarbsSubTypeSnack("Carbs-Snack"),
    CarbsSubTypeOther("Carbs-Other");

    private final String m_eventSubType;

    UserEventSubType(String eventSubType) {
        m_eventSubType = eventSubType;
    }

    /**
     * Scans values() in declaration order with a case-sensitive equals, so "long-acting" or a null
     * value finds nothing.
     */
    public static UserEventSubType fromString(String value) {
        for (UserEventSubType item : UserEventSubType.values()) {
            if (item.getEventSubType().equals(value)) {
                return item;
            }
        }

        return null;
    }

    public String getEventSubType() {
        return m_eventSubType;
    }
}
