package device.parse;

import java.util.Arrays;

import com.priveren.ddcs.lillydevice.common.ByteUtils;
import com.priveren.ddcs.lillydevice.insulin.DeviceState;
import com.priveren.ddcs.lillydevice.insulin.SecurityMode;
import com.priveren.ddcs.lillydevice.insulin.StatusFlags;

/**
 * Parser for raw Device Status data
 */
public class StatusParser {
    /**
     * @param data  Raw record byte data
     * @return {@code DeviceState} object
     */
    public DeviceState parse(byte[] data) {
        DeviceState.Builder builder = DeviceState.builder();
        // Bytes 0-1 hold the status flags. Byte 2 is read only when the flags report a mode, so a
        // 2-byte record parses without one.
        StatusFlags flags = new StatusFlags(ByteUtils.readShort(Arrays.copyOfRange(data, 0, 2)));
        builder.setHealth(flags);
        if (flags.isFlag8())
            builder.setMode(SecurityMode.getInstance(ByteUtils.unsignedByte(data[2])));
        return builder.build();
    }
}
