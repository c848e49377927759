package device.parse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.insulin.Span;

import com.priveren.ddcs.lillydevice.common.ByteUtils;

/**
 * Parser for time offset data: sequence number (1) and seconds (4), little-endian
 */
public class TimestampParser {
    /**
     * @param message Raw byte data
     * @return Time offset span
     */
    public Span parse(byte[] message) {
        // Needs at least 5 bytes, else BufferUnderflowException. The sequence byte goes to Span as
        // unsigned, so 0xFF becomes 255.
        ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        int sequenceNumber = ByteUtils.unsignedByte(buffer.get());
        int delta = buffer.getInt();
        return new Span(delta, sequenceNumber);
    }
}
