/*
 * Parses a variable-length dose record whose first two-byte flags word decides which optional
 * fields follow. A single cursor walks the bytes in a fixed order, and it advances only for fields
 * whose bit is set, so each offset depends on every earlier bit. When there is no medication
 * field, the injector configuration estimates a secondary medication from the timestamp. A
 * trailing priority field is read only when the firmware version is at least that of the reference
 * configuration.
 */
package device.parse;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.insulin.BodySite;
import app.insulin.Counter;
import app.insulin.InsulinDose;
import app.insulin.InsulinType;
import app.insulin.MedicationType;
import app.insulin.ShortFlags;

import com.priveren.ddcs.lillydevice.common.ByteUtils;
import com.priveren.ddcs.lillydevice.insulin.InjectorConfig;

/**
 * Parses the extended history record into a {@code InsulinDose} instance
 * <p/>
 * 1: Flags (2)
 * 2: Sequence Number (2)
 * 3: [optional] Units (2)
 * 4: [optional] Kind (2)
 * 5: [optional] Site (1)
 * 6: [optional] Insulin Type (1)
 * 7: [optional] Bolus ID (2)
 * 8: [optional] Index (2)
 * 9: [optional] Medication (2)
 * 10: [optional] Counter (4)
 * 11: [optional] Timestamp (6)
 * 12: [optional] Priority (2), depending on the firmware version
 */
public class ExtendedRecordParser {
    /**
     * Used both for the secondary-medication estimate and for the firmware check that gates the
     * priority field.
     */
    private InjectorConfig device;

    /**
     * @param device   Device connecting to
     */
    public ExtendedRecordParser(InjectorConfig device){
        this.device = device;
    }

    /**
     * @param input        Raw record data
     * @return            Insulin dose object built from raw data
     */
    public InsulinDose parse(final byte[] input) {
        final InsulinDose.Builder builder = InsulinDose.builder();

        // The expression pos += n inside each copyOfRange call is evaluated after pos is read as
        // the start, so each call copies [pos, pos+n) and moves the cursor. For example, with only
        // bits 0 and 2 set: flags use 0-1, sequence 2-3, units 4-5, site 6, leaving pos at 7.
        int pos = 0;
        // 1
        final ShortFlags deliveryFlags = new ShortFlags(ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos+=2)));
        builder.withFlags(deliveryFlags);

        // 2
        final short sequenceNumber = ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos+=2));
        builder.withSequenceNumber(sequenceNumber);

        // 3
        if (deliveryFlags.isBit0()) {
            final short units = ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos += 2));
            builder.withUnits(units);
        }

        // 4
        if (deliveryFlags.isBit1()) {
            final short kind = ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos += 2));
            builder.withKind(kind);
        }

        // 5
        if (deliveryFlags.isBit2()) {
            // Single byte read as unsigned, giving 0..255 for the lookup.
            final int bodySite = ByteUtils.unsignedByte(input[pos++]);
            builder.withSite(BodySite.getInstance(bodySite));
        }

        // 6
        if (deliveryFlags.isBit3()) {
            final int insulinType = ByteUtils.unsignedByte(input[pos++]);
            builder.withInsulinType(InsulinType.getInstance(insulinType));
        }


        // 7
        final Integer bolusId = deliveryFlags.isBit4()
                ? (int) ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos+=2))
                : null;
        // Receives null when bit 4 is clear, not a zero ID.
        builder.withBolusId(bolusId);

        // 8
        if (deliveryFlags.isBit5()) {
            final short index = ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos += 2));
            builder.withIndex(index);
        }

        // 9
        if (deliveryFlags.isBit6()) {
            final short medicationType = ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos += 2));
            builder.withMedication(MedicationType.getInstance(medicationType));
        }


        // 10
        if (deliveryFlags.isBit7()) {
            final Counter counter = new Counter();
            // Four bytes; the counter is read only when bit 7 is set.
            int counterValue = ByteUtils.readInt(Arrays.copyOfRange(input, pos, pos += 4));
            counter.setValue(counterValue);
            builder.withCounter(counter);
        }

        // 11
        long timestamp = 0;
        // When bit 8 is clear, timestamp stays 0, and that 0 is what is passed to the
        // secondary-medication estimate.
        if (deliveryFlags.isBit8()) {
            final byte[] bfiTimestamp = Arrays.copyOfRange(input, pos, pos += 6); // unsigned 48-bit int, little-endian
            // The six bytes are reversed into slots 2..7, and slots 0..1 stay zero, so reading the
            // buffer with ByteBuffer's default big-endian order gives an unsigned 48-bit value.
            // For example, input 01 00 00 00 00 00 becomes 00 00 00 00 00 00 00 01, which yields
            // 1.
            byte[] bfiTimestampLittle = new byte[8];
            bfiTimestampLittle[2] = bfiTimestamp[5];
            bfiTimestampLittle[3] = bfiTimestamp[4];
            bfiTimestampLittle[4] = bfiTimestamp[3];
            bfiTimestampLittle[5] = bfiTimestamp[2];
            bfiTimestampLittle[6] = bfiTimestamp[1];
            bfiTimestampLittle[7] = bfiTimestamp[0];
            timestamp = ByteBuffer.wrap(bfiTimestampLittle).getLong(0);
            builder.withTimestampMillis(timestamp);
        }
        //Without a medication field, derive it from the device and the timestamp
        builder.withSecondaryMedication(!deliveryFlags.isBit6() ? device.estimate(timestamp) : null);


        // 12
        if(Double.valueOf(device.getFirmwareVersion()) >= Double.valueOf(InjectorConfig.getTempoSmartButtonV5Config().getFirmwareVersion())) {
            // Both firmware strings are parsed as doubles, so a version that is not numeric throws
            // NumberFormatException here.
            if (deliveryFlags.isBit9()) {
                // pos is not advanced, since priority is the last field read.
                final short priority = ByteUtils.readShort(Arrays.copyOfRange(input, pos, pos + 2));
                builder.withPriority(priority);
            }
        }
        return builder.build();
    }
}
