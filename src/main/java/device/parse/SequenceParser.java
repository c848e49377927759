package device.parse;

import java.util.Arrays;

import app.insulin.ByteFlags;

import com.priveren.ddcs.lillydevice.common.ByteUtils;

/**
 * Parses the first two bytes of a record into a {@code ByteFlags} instance
 */
public class SequenceParser {
    /**
     * @param   data  Raw record data
     */
    public ByteFlags parse(final byte[] data) {
        // Only bytes 0-1 are read; any further bytes are ignored.
        final short flags = ByteUtils.readShort(Arrays.copyOfRange(data, 0, 2));
        return new ByteFlags(flags);
    }
}
