/*
 * Maps six int codes, 0 to 5, to insulin action categories with camel-case descriptions;
 * MedicationType.getMedicationId returns these constants.
 */
package app.insulin;

public enum InsulinType {
    NOT_SPECIFIED(0, "notSpecified"),
    RAPID_ACTING_INSULIN(1, "rapidActingInsulin"),
    SHORT_ACTING_INSULIN(2, "shortActingInsulin"),
    INTERMEDIATE_ACTING_INSULIN(3, "intermediateActingInsulin"),
    LONG_ACTING_INSULIN(4, "longActingInsulin"),
    PRE_MIXED_INSULIN(5, "preMixedInsulin");

    private int value;
    private String description;

    private InsulinType(int value, String description) {
        this.value=value;
        this.description=description;
    }

    /**
     * Returns the constant with a matching code, or null for any value outside 0 to 5;
     * getInstance(4) gives LONG_ACTING_INSULIN.
     */
    public static InsulinType getInstance(int value) {
        for(InsulinType type: InsulinType.values()) {
            if(type.getValue()==value) {
                return type;
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    public int getValue() {
        return value;
    }
}
