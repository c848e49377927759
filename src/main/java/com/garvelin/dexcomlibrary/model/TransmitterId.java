/*
 * Validates and wraps a six-character transmitter ID string. Static checks for length, allowed
 * characters and first character are combined by isTransmitterIdValid, which callers use before
 * creating an instance. Instances compare by their exact string, and a shared default of "888888"
 * lets isDefaultTransmitterId recognise that value. A separate range test parses IDs as base-36
 * numbers to sort them into three buckets. One static flag, turned on by
 * bypassTransmitterIDChecks, relaxes the first-character rule for every caller in the process.
 */
package com.garvelin.dexcomlibrary.model;

public class TransmitterId {
    private static final int TRANSMITTER_ID_LENGTH = 6;
    private static final char VALID_FIRST_CHAR_G6 = '8';
    private static final char VALID_FIRST_CHAR_G6_PRO = '3';
    /**
     * Holds 32 upper-case characters. I, O, V and Z are absent, so an ID containing any of them,
     * or any lower-case letter, fails containsOnlyValidCharacters.
     */
    private static final char[] VALID_TRANSMITTER_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'W', 'X', 'Y'};
    /**
     * Shared by all callers. Nothing in this class sets it back to false once
     * bypassTransmitterIDChecks has run.
     */
    private static boolean m_bypassTransmitterIDCheck = false;

    private static TransmitterId m_defaultId = new TransmitterId("888888");

    private String m_transmitterId;

    /**
     * Only null is rejected; the format is not checked here. Callers that need a well-formed ID
     * check it with isTransmitterIdValid first.
     */
    public TransmitterId(String transmitterId) {
        if (transmitterId == null) {
            throw new IllegalArgumentException("Cannot have null transmitter ID.");
        }

        m_transmitterId = transmitterId;
    }

    public static boolean containsOnlyValidCharacters(String transmitterId) {
        if (transmitterId != null && !transmitterId.isEmpty()) {
            for (char testChar : transmitterId.toCharArray()) {
                if (!isInArray(testChar, VALID_TRANSMITTER_CHARS)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses in radix 36, where digits and letters of either case map to 0–35, so "10" becomes 36.
     * Any other character makes the parse throw NumberFormatException.
     */
    private static long getNumericTransmitterID(String transmitterId) {
        return Long.valueOf(transmitterId, 36);
    }

    public static boolean isCorrectLength(String transmitterId) {
        return transmitterId != null && !transmitterId.isEmpty() && transmitterId.length() == TRANSMITTER_ID_LENGTH;
    }

    public static boolean isFirstCharacterValid(String transmitterId) {
        if (m_bypassTransmitterIDCheck) {
            return true;
        } else {
            return transmitterId != null && !transmitterId.isEmpty() && (transmitterId.charAt(0) == '8' || transmitterId.charAt(0) == '3');
        }
    }

    private static boolean isInArray(char toCheckChar, char[] destArray) {
        for (char entry : destArray) {
            // Using double == here to do char comparison.
            if (entry == toCheckChar) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean isTransmitterIDInRange(String transmitterId, String transmitterIDMinRange, String transmitterIDMaxRange) {
        long val = getNumericTransmitterID(transmitterId);
        long minRange = getNumericTransmitterID(transmitterIDMinRange);
        long maxRange = getNumericTransmitterID(transmitterIDMaxRange);

        return (val >= minRange) && (val <= maxRange);
    }

    /**
     * With the bypass off, a null ID fails at the first-character check. With the bypass on,
     * isCorrectLength rejects null instead.
     */
    public static boolean isTransmitterIdValid(String transmitterId) {
        return isFirstCharacterValid(transmitterId) && isCorrectLength(transmitterId) && containsOnlyValidCharacters(transmitterId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransmitterId that = (TransmitterId) o;

        return m_transmitterId.equals(that.m_transmitterId);
    }

    @Override
    public int hashCode() {
        return m_transmitterId.hashCode();
    }

    public boolean isDefaultTransmitterId() {
        return this.equals(m_defaultId);
    }

    public boolean isTransmitterIdArcher() {
        return isTransmitterIdArcher(m_transmitterId);
    }

    /**
     * The first two buckets meet at 480400 and 480401, which are adjacent in base 36, so together
     * they cover 480000 to 4FYYYY. For example, "480401" falls in the second bucket. A string that
     * is not valid base 36 throws from the parse.
     */
    public static boolean isTransmitterIdArcher(String transmitterId) {
        final boolean firstBucket = isTransmitterIDInRange(transmitterId, "480000", "480400");
        final boolean secondBucket = isTransmitterIDInRange(transmitterId, "480401", "4FYYYY");
        final boolean thirdBucket = isTransmitterIDInRange(transmitterId, "4Q0000", "4YYYYY");

        return (firstBucket || secondBucket || thirdBucket);
    }

    public static TransmitterId GetDefaultId() {
        return m_defaultId;
    }

    public static void bypassTransmitterIDChecks() {
        m_bypassTransmitterIDCheck = true;
    }

    @Override
    public String toString() {
        return m_transmitterId;
    }
}
