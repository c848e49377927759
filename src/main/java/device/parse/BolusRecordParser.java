package device.parse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;

import app.insulin.SequenceAnchor;
import app.insulin.Span;
import timing.TimeDefaults;

import com.priveren.ddcs.lillydevice.common.ByteUtils;
import com.priveren.ddcs.lillydevice.insulin.Reading;

/**
 * Parses a history record into a new {@code Reading} instance
 * <p/>
 * 1: Count (2)
 * 2: Sequence Number (2)
 * 3: Time Offset: sequence number (1) and seconds (4)
 * 4: [optional] Label text
 */
public class BolusRecordParser {
    /**
     * @param input Raw record data
     * @param anchors Map allowing timestamp anchors to be looked up
     * @return Reading object
     */
    public Reading parse(byte[] input, Map anchors) {
        // Bytes 4-8 are little-endian. Arrays.copyOfRange zero-pads a record shorter than 9 bytes
        // but throws if it has fewer than 4.
        final Reading.Builder reading = Reading.builder();
        reading.setCount(ByteUtils.readShort(Arrays.copyOfRange(input, 0, 2)));           //1
        reading.setSequenceNumber(ByteUtils.readShort(Arrays.copyOfRange(input, 2, 4)));  //2

        // 3
        ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(input, 4, 9)).order(ByteOrder.LITTLE_ENDIAN);
        // Span and the anchor map lookup both take the sequence byte as unsigned.
        byte seqNum = byteBuffer.get();
        int offset = byteBuffer.getInt();
        reading.setSample(new Span(offset, ByteUtils.unsignedByte(seqNum)));

        //Set the end time according to the anchor
        Instant baseTime = (anchors.get(ByteUtils.unsignedByte(seqNum)) != null) ? ((SequenceAnchor) anchors.get(ByteUtils.unsignedByte(seqNum))).getBaseTime() : TimeDefaults.DEFAULT_INSTANT;
        // An offset of -1 means no time and gives the default instant. A missing anchor uses the
        // default instant as base. Example: base T, offset 90 gives T + 90 s.
        reading.setEndTime((offset == -1) ? TimeDefaults.DEFAULT_INSTANT : baseTime.plusSeconds(offset));

        // 4
        if (input.length > 9) {
            byte[] labelBytes = Arrays.copyOfRange(input, 9, input.length);
            // Label bytes are decoded with the platform default charset.
            String label = new String(labelBytes);
            reading.setLabel(label);
        }

        //Fill in the missing values
        reading.setStartTime((Instant.now()));
        // Local UTC offset in whole minutes, e.g. +05:30 gives 330.
        reading.setFlags(ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 60);
        return reading.build();
    }
}
