/*
 * Turns a calibration-bounds response into a CalBounds model. The six numeric fields pass straight
 * through, and the last calibration time is combined with the caller's sync time.
 */
package com.garvelin.dexcomlibrary.tx.mediator.profile;

import com.garvelin.dexcomlibrary.model.CalBounds;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.profile.CalBoundsResponse;

public final class CalBoundsConverter
{
    public static CalBounds create(CalBoundsResponse response, TransmitterSyncTime syncTime)
    {
        // A null response yields null rather than an empty CalBounds, so callers must check the
        // result.
        if (response == null)
        {
            return null;
        }

        return new CalBounds(
            response.getCalBoundError1(),
            response.getCalBoundError0(),
            response.getCalBoundMin(),
            response.getCalBoundMax(),
            response.getBgWeight(),
            response.getLastBloodGlucose(),
            TransmitterSyncTime.create(syncTime, new TransmitterTime(response.getLastCalibrationTime())));
    }

    private CalBoundsConverter() {}
}
