package device.parse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;

import app.insulin.ByteFlags;
import app.insulin.GlucoseReading;
import app.insulin.InsulinDose;
import app.insulin.SequenceAnchor;
import app.insulin.Span;
import app.insulin.WideFlags;
import timing.TimeDefaults;

import com.priveren.ddcs.lillydevice.common.ByteUtils;

/**
 * Parses the full history record into a {@code GlucoseReading} instance
 * <p/>
 * 0 - 1         flags bitfield
 * 2 - 3         sequence number
 * 4 - 8         time offset: sequence number (1) and seconds (4)
 * 9             rate
 * 10            [optional] value if bit 2 is set in flags
 * next 2        [optional] measurement if bit 3 is set
 * next 5        [optional] marker time offset if bit 4 is set
 * next 2        [optional] flags if bit 5 is set
 * If bit 6 is set, the dose with the same sequence number is marked cancelled and attached.
 */
public class FullRecordParser {
    /**
     * @param data      Raw record byte data
     * @param doses     Map allowing doses to be looked up by sequence number
     * @param anchors     Map allowing timestamp anchors to be looked up
     * @return          Glucose reading object
     */
    public GlucoseReading parse(byte[] data, Map doses, Map anchors) {
        // Optional fields are packed with no gaps. pos advances only for present fields, so blocks
        // must stay in wire order. Example: with bits 2 and 3 set, the measurement is at 11-12;
        // with only bit 3, at 10-11.
        final GlucoseReading.Builder builder = GlucoseReading.builder();
        int pos = 0;

        // 0
        short flags = ByteUtils.readShort(Arrays.copyOfRange(data, pos, pos += 2));
        WideFlags statusFlags = new WideFlags(flags);
        builder.withStatus(statusFlags);
        // 1
        short sequenceNumber = ByteUtils.readShort(Arrays.copyOfRange(data, pos, pos += 2));
        builder.withSequenceNumber(sequenceNumber);
        // 2

        ByteBuffer offsetBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, pos, pos += 5)).order(ByteOrder.LITTLE_ENDIAN);
        byte seqNum = offsetBuffer.get();
        int seqOffset = offsetBuffer.getInt();
        builder.withOffset(new Span(seqOffset, ByteUtils.unsignedByte(seqNum)));
        // A missing anchor becomes a placeholder SequenceAnchor(0, default instant), so the anchor
        // is never null.
        builder.withAnchor((anchors.get(ByteUtils.unsignedByte(seqNum)) != null) ? (SequenceAnchor) anchors.get(ByteUtils.unsignedByte(seqNum)) : new SequenceAnchor(0, TimeDefaults.DEFAULT_INSTANT));

        //Set the trend time according to the anchor
        Instant baseTime = (anchors.get(ByteUtils.unsignedByte(seqNum)) != null) ? ((SequenceAnchor) anchors.get(ByteUtils.unsignedByte(seqNum))).getBaseTime() : TimeDefaults.DEFAULT_INSTANT;
        // An offset of -1 means no time and gives the default instant regardless of the anchor.
        builder.withTrendTime((seqOffset == -1) ? TimeDefaults.DEFAULT_INSTANT : baseTime.plusSeconds(seqOffset));

        // 3
        int bgRate = ByteUtils.unsignedByte(data[pos++]);
        builder.withRawRate(bgRate);

        // 4
        if (statusFlags.isBit2()) {
            int sampleValue = ByteUtils.unsignedByte(data[pos++]);
            builder.withRawValue(sampleValue);
        }

        // 5
        if (statusFlags.isBit3()) {
            short bgValue = ByteUtils.readShort(Arrays.copyOfRange(data, pos, pos += 2));
            builder.withRawMeasurement(bgValue);
        }

        // 6
        if (statusFlags.isBit4()) {
            ByteBuffer markerBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, pos, pos += 5)).order(ByteOrder.LITTLE_ENDIAN);
            byte markerSeqNum = markerBuffer.get();
            int markerOffset = markerBuffer.getInt();
            builder.withMarker(new Span(markerOffset, ByteUtils.unsignedByte(markerSeqNum)));
            // The same placeholder is used when the marker's anchor is missing.
            builder.withCalibrationAnchor((anchors.get(ByteUtils.unsignedByte(markerSeqNum)) != null) ? (SequenceAnchor) anchors.get(ByteUtils.unsignedByte(markerSeqNum)) : new SequenceAnchor(0, TimeDefaults.DEFAULT_INSTANT));
        }

        // 7
        if (statusFlags.isBit5()) {
            short annotation = ByteUtils.readShort(Arrays.copyOfRange(data, pos, pos += 2));
            builder.withFlags(new ByteFlags(annotation));
        }


            // 8
            if (statusFlags.isBit6() && doses.containsKey((int) sequenceNumber)) {
                InsulinDose dose = (InsulinDose) doses.get((int) sequenceNumber);
                // This mutates the dose object held in the shared map, so every holder of that
                // dose sees the cancellation.
                dose.setCancelled(true);
                builder.withDose((InsulinDose) doses.get((int) sequenceNumber));
            }

        //Fill in the missing values
        builder.withTimestamp(Instant.now());
        // The trend index is the local UTC offset in minutes.
        builder.withTrendIndex(ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 60);
        return builder.build();
    }
}
