/*
 * Maps six fixed int codes, 0 to 5, to named body-site constants, each with a camel-case
 * description string.
 */
package app.insulin;

public enum  BodySite {
    NOT_SPECIFIED(0, "notSpecified"),
    ABDOMEN(1, "abdomen"),
    ARM(2, "arm"),
    THIGH(3, "thigh"),
    BUTTOCKS(4, "buttocks"),
    OTHER(5, "other");

    private int value;
    private String description;

    private BodySite(int value, String description) {
        this.value=value;
        this.description=description;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals value,
     * or null when none does; getInstance(3) gives THIGH and getInstance(9) gives null.
     */
    public static BodySite getInstance(int value) {
        for(BodySite type: BodySite.values()) {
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
