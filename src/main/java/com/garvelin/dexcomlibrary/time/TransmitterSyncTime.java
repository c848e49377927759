/*
 * Records a system time and a transmitter time observed together, and uses their difference in
 * seconds to convert other times between the two scales. The convert methods apply that fixed
 * offset in either direction, and the create overloads build a new pair that keeps the same
 * offset. The system time must be known, but the transmitter time is not checked.
 */
package com.garvelin.dexcomlibrary.time;

public class TransmitterSyncTime {
    private TransmitterTime m_transmitterTime;
    private SystemTime m_systemTime;

    public TransmitterSyncTime(SystemTime systemtime, TransmitterTime transmitterTime) {
        if(systemtime.equals(SystemTime.Unknown))
            throw new IllegalArgumentException("Cannot have an unknown SystemTime.");

        m_transmitterTime = transmitterTime;
        m_systemTime = systemtime;
    }

    /**
     * The offset is system seconds minus transmitter seconds, so a pair of 1000 and 200 gives an
     * offset of 800.
     */
    private static long calculateOffset(TransmitterSyncTime transmitterSyncTime) {
        long offset = transmitterSyncTime.getSystemTime().getTimeInSeconds() - transmitterSyncTime.getTransmitterTime().getTimeInSeconds();
        return offset;
    }

    public static SystemTime convertSystemTime(TransmitterSyncTime transmitterSyncTime, TransmitterTime transmitterTime) {
        long offset = calculateOffset(transmitterSyncTime);
        // With offset 800, transmitter time 250 maps to system time 1050.
        long newSystemTime = transmitterTime.getTimeInSeconds() + offset;
        return new SystemTime(newSystemTime);
    }

    public static TransmitterTime convertTransmitterTime(TransmitterSyncTime transmitterSyncTime, SystemTime systemTime) {
        long offset = calculateOffset(transmitterSyncTime);
        long newTransmitterTime = systemTime.getTimeInSeconds() - offset;
        // Transmitter time cannot go below zero: with offset 800, system 900 gives 100, but system
        // 700 gives 0 rather than -100.
        if (newTransmitterTime < 0) {
            newTransmitterTime = 0;
        }

        return new TransmitterTime(newTransmitterTime);
    }

    public static TransmitterSyncTime create(TransmitterSyncTime transmitterSyncTime, TransmitterTime transmitterTime) {
        SystemTime systemTime = convertSystemTime(transmitterSyncTime, transmitterTime);
        return new TransmitterSyncTime(systemTime, transmitterTime);
    }

    public boolean isSystemTimeValid() {
        return !m_systemTime.equals(SystemTime.Unknown);
    }

    public boolean isTransmitterTimeValid() {
        return !m_transmitterTime.equals(TransmitterTime.Unknown);
    }

    public String toString() {
        String str = "";
        str += "\nTRANSMITTER_SYNC_TIME:\n{";

        str += "\nsystemTime=" + m_systemTime + ", ";
        str += "\ntransmitterTime=" + m_transmitterTime;

        str += "\n}";

        return str;
    }

    /**
     * Because of that clamp, a pair made from a system time earlier than the transmitter's zero no
     * longer keeps the original offset.
     */
    public static TransmitterSyncTime create(TransmitterSyncTime transmitterSyncTime, SystemTime systemTime) {
        TransmitterTime transmitterTime = convertTransmitterTime(transmitterSyncTime, systemTime);

        return new TransmitterSyncTime(systemTime, transmitterTime);
    }

    public SystemTime getSystemTime() {
        return m_systemTime;
    }

    public TransmitterTime getTransmitterTime() {
        return m_transmitterTime;
    }
}
