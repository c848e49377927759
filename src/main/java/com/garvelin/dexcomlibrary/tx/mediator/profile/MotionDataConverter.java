/*
 * Decodes a motion data stream into MotionDataRecord objects: the bytes are wrapped little-endian,
 * a 4-byte header is skipped, and fixed 13-byte records are read in sequence. Three private
 * helpers read unsigned 8-, 16- and 32-bit fields by copying bytes into a zero-padded wider array.
 * Each helper advances the shared buffer position so the next read starts where the last stopped.
 * Every record gets the same transmitter id, transmitter time and global time the caller passes
 * in.
 */
package com.garvelin.dexcomlibrary.tx.mediator.profile;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.MotionDataRecord;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.mediator.DataStreamBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class MotionDataConverter
{
    /**
     * Sum of one 32-bit, four 16-bit and one 8-bit field: 4 + 2 + 1 + 2 + 2 + 2 = 13 bytes.
     */
    private static final int MOTION_DATA_RECORD_SIZE = 13;

    /**
     * Copies two bytes into the low end of a four-byte zero array, so the little-endian int read
     * back is unsigned; bytes FF FF give 65535, not -1.
     */
    private static int getUInt16(ByteBuffer motionDataRecordBuffer)
    {
        int pos = motionDataRecordBuffer.position();
        byte[] myIntArray = new byte[4];
        motionDataRecordBuffer.get(myIntArray,0, 2);
        ((Buffer) motionDataRecordBuffer).position(pos+2);

        return ByteBuffer.wrap(myIntArray).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
    /**
     * Same widening for 32 bits: four bytes in an eight-byte array read back as a long from 0 to
     * 4294967295, so FF FF FF FF gives 4294967295.
     */
    private static long getUInt32(ByteBuffer motionDataRecordBuffer)
    {
        int pos = motionDataRecordBuffer.position();
        byte[] myLongArray = new byte[8];
        motionDataRecordBuffer.get(myLongArray,0, 4);
        ((Buffer) motionDataRecordBuffer).position(pos+4);

        return ByteBuffer.wrap(myLongArray).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
    /**
     * Reads one byte as an unsigned value from 0 to 255 by widening it into a short.
     */
    private static short getUInt8(ByteBuffer motionDataRecordBuffer)
    {
        int pos = motionDataRecordBuffer.position();
        byte[] myShortArray = new byte[2];
        motionDataRecordBuffer.get(myShortArray,0, 1);
        ((Buffer) motionDataRecordBuffer).position(pos+1);
        return ByteBuffer.wrap(myShortArray).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    private static void logMotionDataRecord(MotionDataRecord motionDataRecord) {
        String EVENT_TAG = "TransmitterBLE";
        DexLog.v(EVENT_TAG, "MotionDataRecord:  motionTime: " + motionDataRecord.getMotionTime() +
                " stepCount: " + motionDataRecord.getStepCount() +
                " errCode: " + motionDataRecord.getErrorCode() +
                " noActivity: " + motionDataRecord.getNoActivity() +
                " lowActivity: " + motionDataRecord.getLowActivity() +
                " highActivity: " + motionDataRecord.getHighActivity());
    }

    /**
     * The field order in the buffer must match these reads exactly: time, steps, error code, then
     * the three activity counts. Each read advances the position by its width.
     */
    private static MotionDataRecord motionDataRecordFromByteBuffer(String txId,
                                                                    TransmitterTime txTime,
                                                                    ByteBuffer motionDataRecordBuffer,
                                                                    long nowGlobalTimeInMillis) {
        long motionTime = getUInt32(motionDataRecordBuffer);
        int stepCount = getUInt16(motionDataRecordBuffer);
        short errorCode = getUInt8(motionDataRecordBuffer);
        int noActivity = getUInt16(motionDataRecordBuffer);
        int lowActivity = getUInt16(motionDataRecordBuffer);
        int highActivity = getUInt16(motionDataRecordBuffer);
        MotionDataRecord motionDataRecord  = new MotionDataRecord("TxMotionRecord",
                txId,
                motionTime,
                stepCount,
                errorCode,
                noActivity,
                lowActivity,
                highActivity,
                txTime,
                nowGlobalTimeInMillis);
        return motionDataRecord;

    }

    public static List<MotionDataRecord> motionDataRecordsFromDataStream(String txId,
                                                                         TransmitterTime txTime,
                                                                         DataStreamBuffer motionDataStreamBuffer,
                                                                         long nowGlobalTimeInMillis) {
        String EVENT_TAG = "TransmitterBLE";
        DexLog.v(EVENT_TAG, "motionDataRecordsFromDataStream()");
        List<MotionDataRecord> motionDataRecordsList = new ArrayList<MotionDataRecord>();
        if (motionDataStreamBuffer == null) {
            DexLog.v(EVENT_TAG, "MotionData byteBuffer empty ");
            return motionDataRecordsList;
        }
        // A stream of one to three bytes makes the header read below throw
        // BufferUnderflowException; only an empty stream returns early.
        ByteBuffer byteBuffer = ByteBuffer.wrap(motionDataStreamBuffer.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (byteBuffer.capacity() == 0) {
            DexLog.v(EVENT_TAG, "MotionData byteBuffer empty ");
            return motionDataRecordsList;
        }

        // skip the 4-byte header of the motionDataPacket
        getUInt32(byteBuffer);

        // Integer division ignores a trailing partial record; for example, a 30-byte stream holds
        // (30 - 4) / 13 = 2 records.
        for (int recordIndex =0; recordIndex < ((byteBuffer.capacity() - 4) / MOTION_DATA_RECORD_SIZE); recordIndex++) {
            MotionDataRecord motionDataRecord = motionDataRecordFromByteBuffer(txId, txTime, byteBuffer, nowGlobalTimeInMillis);

            motionDataRecordsList.add(motionDataRecord);
        }
        return motionDataRecordsList;
    }
    private MotionDataConverter() {}
}
