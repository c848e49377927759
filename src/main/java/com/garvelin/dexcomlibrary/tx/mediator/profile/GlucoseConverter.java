/*
 * Builds Glucose readings from three sources: a backfill byte stream decoded record by record, a
 * single EGV response, and a single predictive EGV response. Each path calls
 * Glucose.createWithTxData with the same argument layout and converts the transmitter-relative
 * time through TransmitterSyncTime.create with the caller's sync time. Only backfill records pass
 * true as the last argument and get a per-record global timestamp; the two single responses take
 * nowGlobalTime as given.
 */
package com.garvelin.dexcomlibrary.tx.mediator.profile;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.enums.AlgorithmState;
import com.garvelin.dexcomlibrary.model.enums.SpecialGlucoseValues;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.mediator.DataStreamBuffer;
import com.garvelin.dexcomlibrary.tx.profile.BackfillData;
import com.garvelin.dexcomlibrary.tx.profile.EgvResponse;
import com.garvelin.dexcomlibrary.tx.profile.PredictiveEgvResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class GlucoseConverter
{
    public static ArrayList<Glucose> createWithBackfillStream(
            TransmitterId transmitterId,
            TransmitterSyncTime syncTime,
            TransmitterTime nowGlobalTime,
            DataStreamBuffer dataStreamBuffer)
    {
        // Any exception or error while decoding is caught below, including a null nowGlobalTime
        // once a record is read. It turns the whole call into an empty list, so records parsed
        // before the failure are dropped.
        try
        {
            ArrayList<Glucose> glucoseList = new ArrayList<Glucose>();
            // A null buffer is not an error: it yields an empty list.
            if (dataStreamBuffer != null)
            {
                // Fields are read in little-endian order, and the iterator walks the wrapped
                // bytes, handing out one BackfillData per record.
                ByteBuffer buffer = ByteBuffer.wrap(dataStreamBuffer.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                BackfillData.BackfillDataIterator iterator = new BackfillData.BackfillDataIterator(buffer);
                while (iterator.hasNext())
                {
                    // For example, with nowGlobalTime at 600 seconds, a record stamped 500 gets
                    // TransmitterTime.Unknown as its global time, while one stamped 600 or later
                    // keeps 600.
                    BackfillData data = iterator.next();
                    // Records older than the current global time get an unknown global timestamp
                    long globalTimestamp = (data.getTransmitterTime() < nowGlobalTime.getTimeInSeconds() ?
                            TransmitterTime.Unknown.getTimeInSeconds() : nowGlobalTime.getTimeInSeconds());
                    // Backfill records carry no predicted value, so the unavailable marker is
                    // passed, and the trailing argument is true here, unlike in the two
                    // single-response builders.
                    Glucose glucose = Glucose.createWithTxData(
                            data.getSequenceNumber(),
                            AlgorithmState.valueOf(data.getAlgorithmState()),
                            data.getEgv(),
                            SpecialGlucoseValues.PredictedEgvUnavailable.getValue(),
                            data.getRate(),
                            TransmitterSyncTime.create(syncTime, new TransmitterTime(data.getTransmitterTime())),
                            transmitterId,
                            new TransmitterTime(globalTimestamp),
                            true);
                    glucoseList.add(glucose);
                }
            }

            return glucoseList;
        }
        catch (Throwable e)
        {
            DexLog.e("TransmitterBLE", "DEXCOM_LOG Failed to parse backfill records: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<Glucose>();
        }
    }

    public static Glucose createWithEgvResponse(
            TransmitterId transmitterId,
            TransmitterSyncTime syncTime,
            TransmitterTime nowGlobalTime,
            EgvResponse response)
    {
        // Any null among the id, sync time or response yields null; nowGlobalTime is not checked
        // and is passed through as is.
        if (transmitterId == null || syncTime == null || response == null)
        {
            return null;
        }
        return Glucose.createWithTxData(
                response.getSequenceNumber(),
                AlgorithmState.valueOf(response.getAlgorithmState()),
                response.getEgv(),
                SpecialGlucoseValues.PredictedEgvUnavailable.getValue(),
                response.getRate(),
                TransmitterSyncTime.create(syncTime, new TransmitterTime(response.getTransmitterTime())),
                transmitterId,
                nowGlobalTime,
                false);
    }

    public static Glucose createWithPredictiveEgvResponse(
            TransmitterId transmitterId,
            TransmitterSyncTime syncTime,
            TransmitterTime nowGlobalTime,
            PredictiveEgvResponse response)
    {
        if (transmitterId == null || syncTime == null || response == null)
        {
            return null;
        }
        // Same layout as the EGV path, except that the response's own predicted EGV replaces the
        // unavailable marker.
        return Glucose.createWithTxData(
                response.getSequenceNumber(),
                AlgorithmState.valueOf(response.getAlgorithmState()),
                response.getEgv(),
                response.getPredictedEgv(),
                response.getRate(),
                TransmitterSyncTime.create(syncTime, new TransmitterTime(response.getTransmitterTime())),
                transmitterId,
                nowGlobalTime,
                false);
    }

    private GlucoseConverter() {}
}
