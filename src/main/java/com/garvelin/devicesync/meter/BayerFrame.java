/*
 * Validates and parses one framed text record from a byte range that starts with STX and ends with
 * ETB or ETX, two hex checksum characters and CR LF. The constructor throws
 * IllegalArgumentException on any framing or checksum mismatch, then reads a one-digit frame
 * number, splits the record text into '|'-separated fields and maps its first character to a
 * RecordType. The getters only expose what the constructor parsed.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.util.Logging;

public class BayerFrame {
    public static final byte STX = 2;
    private static final byte ETB = 0x17;
    private static final byte ETX = 3;
    private static final char CR = 13;
    private static final char LF = 10;
    private static final int MINIMUM_FRAME_SIZE = 8;
    /**
     * Escaped because String.split takes a regular expression, where a bare '|' would mean
     * alternation.
     */
    private static final String DELIMITER_FIELD = "\\|";
    private final Logging logger = Logging.getLogger(getClass().getSimpleName());

    private static final char RECORD_HEADER = 'H';
    private static final char RECORD_PATIENT = 'P';
    private static final char RECORD_ORDER = 'O';
    private static final char RECORD_READING = 'R';
    private static final char RECORD_TERMINATOR = 'L';

    public enum RecordType {
        HEADER,
        PATIENT,
        ORDER,
        READING,
        TERMINATOR
    }

    private int frameNumber;
    private String text;
    private String[] fields;
    private RecordType recordType;

    public BayerFrame(byte[] bytes, int offset, int count) throws IllegalArgumentException {
        if (count < MINIMUM_FRAME_SIZE) {
            throw new IllegalArgumentException("Buffer too small, must be at least " + MINIMUM_FRAME_SIZE + " bytes");
        }

        if (bytes[offset] != STX) {
            throw new IllegalArgumentException("Buffer does not begin with STX character");
        }

        if (bytes[offset + count - 1] != LF || bytes[offset + count - 2] != CR) {
            throw new IllegalArgumentException("Buffer does not end with newline");
        }

        if (bytes[offset + count - 5] != ETB && bytes[offset + count - 5] != ETX) {
            throw new IllegalArgumentException("Buffer does not contain ETX or ETB");
        }

        // Checksum covers everything after STX up to and including ETX/ETB
        int checksumOffset = offset + 1;
        // Example with count 20: the sum covers offset+1 through offset+15, where ETX/ETB sits; a
        // sum of 0x1A3 keeps 0xA3, which must match the hex characters "A3" at offset+16 and
        // offset+17.
        int checksumBytes = count - 5;
        int computedChecksum = 0;
        for (int i = checksumOffset; i < checksumOffset + checksumBytes; i++) {
            computedChecksum += bytes[i] & 0xFF;
        }
        computedChecksum &= 0xFF; // mod 256 to byte size

        logger.d(Logging.Tags.METER, "computed checksum: " + computedChecksum);

        int checksumCharOffset = offset + count - 4;
        int checksumChars = 2;

        // A non-hex checksum or a non-digit frame number makes parseInt throw
        // NumberFormatException, which is itself an IllegalArgumentException.
        int readChecksum = Integer.parseInt(new String(bytes, checksumCharOffset, checksumChars), 16);
        if (readChecksum != computedChecksum) {
            throw new IllegalArgumentException("Invalid checksum - expected " + readChecksum + " but got " + computedChecksum);
        }

        // Frame is good, do parsing
        int frameNumberOffset = offset + 1;
        int frameNumberChars = 1;
        frameNumber = Integer.parseInt(new String(bytes, frameNumberOffset, frameNumberChars));

        int textStartOffset = offset + 2;
        // The text starts after STX and the frame digit and stops one byte before ETB/ETX; with
        // count 20 it covers offset+2 through offset+13 and leaves out offset+14.
        int textLength = count - 8;
        text = new String(bytes, textStartOffset, textLength);
        // split drops trailing empty fields, so "R|1||" gives only two fields.
        fields = text.split(DELIMITER_FIELD);
        // A count of exactly 8 gives empty text, so charAt throws StringIndexOutOfBoundsException;
        // a first character not listed here leaves recordType null.
        switch (text.charAt(0)) {
            case RECORD_HEADER:
                recordType = RecordType.HEADER;
                break;
            case RECORD_PATIENT:
                recordType = RecordType.PATIENT;
                break;
            case RECORD_ORDER:
                recordType = RecordType.ORDER;
                break;
            case RECORD_READING:
                recordType = RecordType.READING;
                break;
            case RECORD_TERMINATOR:
                recordType = RecordType.TERMINATOR;
                break;
        }
    }

    public String getField(int index) {
        String result = "";
        // An index at or past the field count yields an empty string instead of throwing.
        if (fields != null && fields.length > index) {
            result = fields[index];
        }
        return result;
    }

    public int numFields() {
        return fields.length;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public String getText() {
        return text;
    }
}
