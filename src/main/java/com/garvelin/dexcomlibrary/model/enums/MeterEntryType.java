/*
 * Lists outcomes of a meter entry, mostly results after sending it to the transmitter, each paired
 * with a string form. fromString and getStringifiedMeterEntryType convert between constant and
 * string, so lookups go by the string rather than the constant name.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum MeterEntryType
{
    SentToTransmitterResponseUnknown("SentToTransmitterResponseUnknown"),
    SentToTransmitterCalibrationSuccess("SentToTransmitterCalibrationSuccess"),
    SentToTransmitterCalibrationError0("SentToTransmitterCalibrationError0"),
    SentToTransmitterCalibrationError1("SentToTransmitterCalibrationError1"),
    SentToTransmitterCalibrationLinearityFitFailure("SentToTransmitterCalibrationLinearityFitFailure"),
    SentToTransmitterOutlierCalibrationFailure("SentToTransmitterOutlierCalibrationFailure"),
    SentToTransmitterBGOutsideOf40to400Fail("SentToTransmitterBGOutsideOf40to400Fail"),
    SentToTransmitterSecondStartupBGRequired("SentToTransmitterSecondStartupBGRequired"),
    /**
     * Its string lacks "BG" after "SentToTransmitter", unlike the constant name, so fromString
     * needs exactly this text.
     */
    SentToTransmitterBGOutsideOf40to400Pass("SentToTransmitterOutsideOf40to400Pass"),
    SentToTransmitterOutlierCalibrationRequest("SentToTransmitterOutlierCalibrationRequest"),
    SentToTransmitterBGUnmatched("SentToTransmitterBGUnmatched"),
    SentToTransmitterBGOutsideOf20to600("SentToTransmitterBGOutsideOf20to600"),
    SentToTransmitterNotInSession("SentToTransmitterNotInSession"),
    SentToTransmitterBGTimestampInTheFuture("SentToTransmitterBGTimestampInTheFuture"),
    SentToTransmitterBGIsDuplicate("SentToTransmitterBGIsDuplicate"),
    SentToTransmitterBGTimestampTooEarly("SentToTransmitterBGTimestampTooEarly"),
    SentToTransmitterBGTimestampEarlierThanSessionStartCommandReceived("SentToTransmitterBGTimestampEarlierThanSessionStartCommandReceived"),
    SentToTransmitterBGNotInChronologicalOrder("SentToTransmitterBGNotInChronologicalOrder"),
    SentToTransmitterCalibrationAlreadyDoneWithOtherDevice("SentToTransmitterCalibrationAlreadyDoneWithOtherDevice"),
    None("None"),
    UserEntered("UserEntered"),
    CommandCancelled("CommandCancelled");

    private final String m_meterEntryType;

    MeterEntryType(String meterEntryType) {
        m_meterEntryType = meterEntryType;
    }


    /**
     * Case-sensitive scan over all values; returns null for an unknown or null string, e.g.
     * "sentToTransmitterNotInSession" with a lowercase s, so callers must handle null.
     */
    public static MeterEntryType fromString(String stringifiedMeterEntryType)
    {
        for (MeterEntryType meterEntryType : MeterEntryType.values())
        {
            if (meterEntryType.getStringifiedMeterEntryType().equals(stringifiedMeterEntryType))
            {
                return meterEntryType;
            }
        }

        return null;
    }

    public String getStringifiedMeterEntryType() {
        return m_meterEntryType;
    }
}
