/*
 * Maps each user event type constant to a text label, and fromString reverses that with a
 * case-sensitive linear scan.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum UserEventType {

    Unknown("Undefined"),
    Carbs("Carbs"),
    Insulin("Insulin"),
    Health("Health"),
    Exercise("Exercise"),
    OtherMedicine("OtherMedicine");

    private final String m_userEventType;

    UserEventType(String eventType) {
        m_userEventType = eventType;
    }

    public static UserEventType fromString(String value) {
        for (UserEventType item : UserEventType.values()) {
            if (item.getUserEventType().equals(value)) {
                return item;
            }
        }

        // Any unmatched or null value ends here, so callers get null rather than Unknown, whose
        // label is Undefined.
        return null;
    }

    public String getUserEventType() {
        return m_userEventType;
    }

}
