/*
 * Classifies alert and event kinds and groups them through predicate methods, each a fixed
 * membership test on the constant itself with no shared state or call order. isGlucoseAlert's six
 * kinds are a subset of isUserAlert's eight, which adds OutOfRange and NoReadings, and all eight
 * also fall inside isRealAlert's larger set. Kinds such as None, NormalGlucose, RateFlat,
 * PacketReceived and the disk-space and permission all-clear kinds match no predicate.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum AlertKind
{
    None,
    UrgentLowGlucose, // This is the urgent low glucose alert
    UrgentLowSoonGlucose, // This is the low soon alert
    UserSelectLowGlucose,
    UserSelectHighGlucose,
    NormalGlucose,
    CalibrationRequired,
    FingerStickRequest,
    SensorFailed,
    SensorFailedDueToRestart,
    SensorWarmupComplete,
    DualBloodDrop,
    OneOfTwoDrops,
    SensorRemoved,
    SensorShutoff,
    PreSensorExpirationFirst,
    PreSensorExpirationSecond,
    PreSensorExpirationFinal,
    SensorHighWedgeError,
    SensorLowWedgeError,
    NormalWedge,
    OutOfRange,
    RateUpAlarm,
    RateMediumUp,
    RiseRateDisabledRateUp,
    RiseRateDisabledRateMediumUp,
    RateFlat,
    RateMediumDown,
    RateDownAlarm,
    FallRateDisabledRateDown,
    FallRateDisabledRateMediumDown,
    AberrationDetected,
    CalibrationValueEntered,
    TransmitterLowBattery,
    TransmitterFailed,
    NoCalibrationNeeded,
    TransmitterEndOfLifeSecond, // This is the second out of 2 EOL alerts
    TransmitterEndOfLifeFinal, // This is the last EOL alert
    PacketReceived,
    PairingFailed,
    DiskSpaceBelowFirstLimit, // This is the first level of disk space alert
    DiskSpaceBelowSecondLimit, // This is the second level of disk space alert
    DiskSpaceBelowSevereLimit, // This is the third level of disk space alert
    DiskSpaceAboveFirstLimit, // This is the first all-clear of disk space alert
    DiskSpaceAboveSecondLimit, // This is the second all-clear of disk space alert
    DiskSpaceAboveSevereLimit, // This is the third all-clear of disk space alert
    BluetoothRadioOn,
    BluetoothRadioOff,
    CoarseLocationPermissionOn,
    CoarseLocationPermissionOff,
    SQLError,
    TransmitterPaired,
    CGMAlertTypeSQLiteErrorRecoverable,
    CGMAlertTypeTerminated,
    NoReadings,
    LongActingInsulinLogged,
    FirstInsulinDoseInactivate,
    SecondInsulinDoseInactivate,
    JoinedSessionOnTransmitter,
    TrendSignalLoss;


    /**
     * Returns true for the 32 kinds listed; any other constant reaches default and returns false,
     * so a newly added constant counts as not real until listed here. Paired states split:
     * RateUpAlarm is real but RateMediumUp is not, BluetoothRadioOff and
     * CoarseLocationPermissionOff are real while their On forms are not, and DiskSpaceBelow levels
     * are real while DiskSpaceAbove levels are not.
     */
    public boolean isRealAlert(){

        switch (this)
        {
            case UrgentLowGlucose:
            case UrgentLowSoonGlucose:
            case UserSelectLowGlucose:
            case UserSelectHighGlucose:
            case RateUpAlarm:
            case RateDownAlarm:
            case OutOfRange:
            case NoReadings:
            case SensorLowWedgeError:
            case SensorHighWedgeError:
            case SensorWarmupComplete:
            case DualBloodDrop:
            case OneOfTwoDrops:
            case SensorFailedDueToRestart:
            case SensorFailed:
            case TransmitterLowBattery:
            case PreSensorExpirationFirst:
            case PreSensorExpirationSecond:
            case PreSensorExpirationFinal:
            case SensorShutoff:
            case CalibrationRequired:
            case TransmitterFailed:
            case FingerStickRequest:
            case TransmitterEndOfLifeSecond:
            case TransmitterEndOfLifeFinal:
            case BluetoothRadioOff:
            case PairingFailed:
            case DiskSpaceBelowFirstLimit:
            case DiskSpaceBelowSecondLimit:
            case DiskSpaceBelowSevereLimit:
            case SQLError:
            case CoarseLocationPermissionOff:
                return true;
            default:
                return false;
        }

    }

    // This should be used to indicate a glucose monitoring alert.
    public boolean isGlucoseAlert()
    {
        // Enum constants are singletons, so identity comparison is enough; these six checks match
        // the first six terms of isUserAlert.
        boolean isUrgentLow = this == AlertKind.UrgentLowGlucose;
        boolean isLowSoon = this == AlertKind.UrgentLowSoonGlucose;
        boolean isLow = this == AlertKind.UserSelectLowGlucose;
        boolean isHigh = this == AlertKind.UserSelectHighGlucose;
        boolean isRateUp = this == AlertKind.RateUpAlarm;
        boolean isRateDown = this == AlertKind.RateDownAlarm;

        return isUrgentLow || isLowSoon || isLow || isHigh || isRateUp || isRateDown;
    }
    /**
     * Returns false for every constant; no kind overrides it.
     */
    public boolean isMuteOverrideEnabled()
    {
        return false;
    }

    /**
     * Covers the three pre-expiration stages plus SensorShutoff, all four of which isRealAlert
     * also treats as real.
     */
    public boolean isSensorExpirationAlert() {
        return (this == SensorShutoff) || (this == PreSensorExpirationFirst)
                || (this == PreSensorExpirationSecond) || (this == PreSensorExpirationFinal);
    }

    /**
     * Only the Second and Final end-of-life kinds exist in this enum, and both count here and in
     * isRealAlert.
     */
    public boolean isTransmitterEolAlert() {
        return (this == TransmitterEndOfLifeSecond) || (this == TransmitterEndOfLifeFinal);
    }

    /**
     * Extends the six glucose kinds with OutOfRange and NoReadings; isOORLow is set by OutOfRange
     * alone.
     */
    public boolean isUserAlert(){
        boolean isUrgentLow = this == AlertKind.UrgentLowGlucose;
        boolean isLowSoon = this == AlertKind.UrgentLowSoonGlucose;
        boolean isLow = this == AlertKind.UserSelectLowGlucose;
        boolean isHigh = this == AlertKind.UserSelectHighGlucose;
        boolean isRateUp = this == AlertKind.RateUpAlarm;
        boolean isRateDown = this == AlertKind.RateDownAlarm;
        boolean isOORLow = this == AlertKind.OutOfRange;
        boolean isNoReadingsAlert = this == AlertKind.NoReadings;

        return isUrgentLow || isLowSoon || isLow || isHigh || isRateUp || isRateDown || isOORLow || isNoReadingsAlert;
    }
}
