/*
 * Maps a one-byte calibration response code to a MeterEntryType, one code per outcome, from
 * success through the various calibration and blood-glucose rejections.
 */
package com.garvelin.dexcomlibrary.tx.mediator.profile;

import com.garvelin.dexcomlibrary.model.enums.MeterEntryType;

public final class MeterEntryTypeConverter
{
    /**
     * The eighteen codes 0x0 through 0x11 each map to exactly one type. The switch compares the
     * signed byte, so any byte from 0x80 upward is negative and falls through to the exception.
     */
    public static MeterEntryType getMeterEntryType(byte calibrationReponseCode)
    {
        MeterEntryType meterEntryType;
        switch(calibrationReponseCode)
        {
            case 0x0:
                meterEntryType = MeterEntryType.SentToTransmitterCalibrationSuccess;
                break;
            case 0x1:
                meterEntryType = MeterEntryType.SentToTransmitterCalibrationError0;
                break;
            case 0x2:
                meterEntryType = MeterEntryType.SentToTransmitterCalibrationError1;
                break;
            case 0x3:
                meterEntryType = MeterEntryType.SentToTransmitterCalibrationLinearityFitFailure;
                break;
            case 0x4:
                meterEntryType = MeterEntryType.SentToTransmitterOutlierCalibrationFailure;
                break;
            case 0x5:
                meterEntryType = MeterEntryType.SentToTransmitterBGOutsideOf40to400Fail;
                break;
            case 0x6:
                meterEntryType = MeterEntryType.SentToTransmitterSecondStartupBGRequired;
                break;
            case 0x7:
                meterEntryType = MeterEntryType.SentToTransmitterBGOutsideOf40to400Pass;
                break;
            case 0x8:
                meterEntryType = MeterEntryType.SentToTransmitterOutlierCalibrationRequest;
                break;
            case 0x9:
                meterEntryType = MeterEntryType.SentToTransmitterBGUnmatched;
                break;
            // Codes from 0xA onward lead to the range, session, timestamp, duplicate, ordering and
            // other-device types. The casts leave the values unchanged, since all of them fit in a
            // byte.
            case (byte)0xA:
                meterEntryType = MeterEntryType.SentToTransmitterBGOutsideOf20to600;
                break;
            case (byte)0xB:
                meterEntryType = MeterEntryType.SentToTransmitterNotInSession;
                break;
            case (byte)0xC:
                meterEntryType = MeterEntryType.SentToTransmitterBGTimestampInTheFuture;
                break;
            case (byte)0xD:
                meterEntryType = MeterEntryType.SentToTransmitterBGIsDuplicate;
                break;
            case (byte)0xE:
                meterEntryType = MeterEntryType.SentToTransmitterBGTimestampTooEarly;
                break;
            case (byte)0xF:
                meterEntryType = MeterEntryType.SentToTransmitterBGTimestampEarlierThanSessionStartCommandReceived;
                break;
            case (byte)0x10:
                meterEntryType = MeterEntryType.SentToTransmitterBGNotInChronologicalOrder;
                break;
            case (byte)0x11:
                meterEntryType = MeterEntryType.SentToTransmitterCalibrationAlreadyDoneWithOtherDevice;
                break;
            // Unlisted codes, including 0x12 and above, are rejected rather than mapped to a
            // default. The message prints the byte in signed decimal, so 0x12 shows as 18 and 0xFF
            // as -1.
            default:
                throw new IllegalArgumentException("Unknown calibration response code: " + calibrationReponseCode);
        }

        return meterEntryType;
    }

    private MeterEntryTypeConverter() {}
}
