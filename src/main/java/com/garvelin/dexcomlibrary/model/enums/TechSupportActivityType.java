/*
 * Categorizes tech support activity log entries by readable label and parses labels back to
 * constants.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum TechSupportActivityType {

    DisplayingScreen("Displaying Screen"),
    DisplayingAlert("Displaying Alert View"),
    UpdatingScreen("Updating Screen"),
    ButtonTapped("Button Tapped"),
    OS("OS"),
    AlertReceived("Alert Received"),
    AlertFailed("Alert Failed"),
    AlertAcknowledged("Alert Acknowledged"),
    AlertCleared("Alert Cleared"),
    DataEntry("Data Entry"),
    BluetoothEvent("Bluetooth"),
    Transmitter("Transmitter"),
    Eula("EULA"),
    DiskSpaceLow("Disk Space Low"),
    SQLiteError("SQLite Error"),
    Extension("Extension Log"),
    Battery("Battery State"),
    LowMemory("Low Memory"),
    StateCheck("State Check"),
    Interaction("Interaction"),
    Application("Application"),
    Test("Test"),
    Sensor("Sensor"),
    ;

    private final String m_activityType;

    TechSupportActivityType(String activityType)
    {
        m_activityType = activityType;
    }

    public String getActivityType()
    {
        return m_activityType;
    }


    /**
     * Exact, case-sensitive match on the label: "Disk Space Low" gives DiskSpaceLow, but
     * "DiskSpaceLow" or null gives null; BluetoothEvent's label is just "Bluetooth".
     */
    public static TechSupportActivityType fromString(String activityTypeString)
    {
        for (TechSupportActivityType activityType : TechSupportActivityType.values())
        {
            if (activityType.getActivityType().equals(activityTypeString))
            {
                return activityType;
            }
        }

        return null;
    }
}
