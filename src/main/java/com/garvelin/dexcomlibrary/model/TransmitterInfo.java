/*
 * Holds one record of transmitter details, with fields carrying database column annotations and no
 * setters; instances are made through the nested Builder. A Builder either starts empty, with both
 * time fields at SystemTime.Unknown, or copies an existing record through the package-private read
 * helpers. Its build passes every field to the private constructor in a fixed order. Two derived
 * values read the fields: calculateAb offsets the activation time by the gap between maximum and
 * stored storage days, and getTransmitterRemainingTime measures the runtime left against the
 * current time. Both depend on the details-available flag and fall back to SystemTime.Unknown or
 * TimeSpan.MaxValue when it is false.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TimeSpan;

public class TransmitterInfo {
    /**
     * Boxed so it can be null. Because equals and hashCode include it, two records that differ
     * only in this ID are unequal.
     */
    @DatabasePrimaryKey
    @DatabaseColumn("record_id")
    private Long m_recordId;

    /**
     * The record's own time stamp, distinct from m_activatedOn. Neither derived value reads it.
     */
    @DatabaseColumn("system_time_stamp")
    private SystemTime m_systemTime;

    @DatabaseColumn("transmitter_id")
    private TransmitterId m_transmitterId;

    /**
     * Gates both derived values. When it is false they ignore the day counts and return
     * SystemTime.Unknown or TimeSpan.MaxValue.
     */
    @DatabaseColumn("details_available")
    private boolean m_isDetailsAvailable;

    /**
     * Starting point for both derived values: calculateAb adds seconds to it, and
     * getTransmitterRemainingTime subtracts it from the current time.
     */
    @DatabaseColumn("activated_on_system_time")
    private SystemTime m_activatedOn;

    @DatabaseColumn("transmitter_version")
    private String m_transmitterVersion;

    @DatabaseColumn("software_number")
    private String m_softwareNumber;

    /**
     * Subtracted from m_maxStorageTimeDays in calculateAb.
     */
    @DatabaseColumn("storage_time_days")
    private int m_storageTimeDays;

    @DatabaseColumn("api_version")
    private int m_apiVersion;

    /**
     * Besides the activation time and the details flag, this is the only field that
     * getTransmitterRemainingTime reads.
     */
    @DatabaseColumn("max_runtime_days")
    private int m_maxRuntimeDays;

    /**
     * Upper bound in calculateAb, from which m_storageTimeDays is subtracted.
     */
    @DatabaseColumn("max_storage_days")
    private int m_maxStorageTimeDays;

    @DatabaseColumn("cgm_processor_fw_version")
    private String m_cgmProcessorFirmwareVersion;

    @DatabaseColumn("ble_radio_fw_version")
    private String m_bleRadioFirmwareVersion;

    @DatabaseColumn("hw_version")
    private int m_hardwareVersion;

    @DatabaseColumn("ble_softdevice_version")
    private String m_bleSoftDeviceVersion;

    @DatabaseColumn("chip_hw_id")
    private int m_nordicAsicHwId;

    @DatabaseColumn("session_time_days")
    private int m_sessionTimeDays;

    /**
     * Stored as a plain int; this class interprets none of its bits.
     */
    @DatabaseColumn("feature_flags")
    private int m_featureFlags;

    /**
     * Collects field values and hands them to the private constructor. Setters return the builder
     * so calls can be chained, and build can run repeatedly because each call creates a new
     * instance from the current values.
     */
    public static class Builder {
        private Long m_recordId;
        /**
         * Both time fields default to SystemTime.Unknown rather than null. The other reference
         * fields stay null, the numbers stay 0 and the flag stays false until set.
         */
        private SystemTime m_systemTime = SystemTime.Unknown;
        private TransmitterId m_transmitterId;
        private boolean m_isDetailsAvailable;
        private SystemTime m_activatedOn = SystemTime.Unknown;
        private String m_transmitterVersion;
        private String m_softwareNumber;
        private int m_storageTimeDays;
        private int m_apiVersion;
        private int m_maxRuntimeDays;
        private int m_maxStorageTimeDays;
        private String m_cgmProcessorFirmwareVersion;
        private String m_bleRadioFirmwareVersion;
        private int m_hardwareVersion;
        private String m_bleSoftDeviceVersion;
        private int m_nordicAsicHwId;
        private int m_sessionTimeDays;
        private int m_featureFlags;

        public Builder() {
        }

        /**
         * The argument order must match the private constructor's parameter list exactly. Several
         * neighbouring parameters share the type int or String, so a swap would compile and store
         * values in the wrong fields.
         */
        public TransmitterInfo build() {
            return new TransmitterInfo(
                    m_recordId,
                    m_systemTime,
                    m_transmitterId,
                    m_isDetailsAvailable,
                    m_activatedOn,
                    m_transmitterVersion,
                    m_softwareNumber,
                    m_storageTimeDays,
                    m_apiVersion,
                    m_maxRuntimeDays,
                    m_maxStorageTimeDays,
                    m_cgmProcessorFirmwareVersion,
                    m_bleRadioFirmwareVersion,
                    m_hardwareVersion,
                    m_bleSoftDeviceVersion,
                    m_nordicAsicHwId,
                    m_sessionTimeDays,
                    m_featureFlags
            );
        }

        /**
         * Copies every field of an existing record so a caller can change a few values and build a
         * new record. A null argument throws NullPointerException at the first read.
         */
        public Builder(TransmitterInfo transmitterInfo) {
            m_recordId = readRecordId(transmitterInfo);
            m_systemTime = readSystemTime(transmitterInfo);
            m_transmitterId = readTransmitterId(transmitterInfo);
            m_isDetailsAvailable = readDetailsAvailable(transmitterInfo);
            m_activatedOn = readActivatedOn(transmitterInfo);
            m_transmitterVersion = readTransmitterVersion(transmitterInfo);
            m_softwareNumber = readSoftwareNumber(transmitterInfo);
            m_storageTimeDays = readStorageTimeDays(transmitterInfo);
            m_apiVersion = readApiVersion(transmitterInfo);
            m_maxRuntimeDays = readMaxRuntimeDays(transmitterInfo);
            m_maxStorageTimeDays = readMaxStorageTimeDays(transmitterInfo);
            m_cgmProcessorFirmwareVersion = readCgmProcessorFirmwareVersion(transmitterInfo);
            m_bleRadioFirmwareVersion = readBleRadioFirmwareVersion(transmitterInfo);
            m_hardwareVersion = readHardwareVersion(transmitterInfo);
            m_bleSoftDeviceVersion = readBleSoftDeviceVersion(transmitterInfo);
            m_nordicAsicHwId = readNordicAsicHwId(transmitterInfo);
            m_sessionTimeDays = readSessionTimeDays(transmitterInfo);
            m_featureFlags = readFeatureFlags(transmitterInfo);
        }

        /**
         * Setters store the value as given, with no null or range checks. Passing null here
         * replaces the SystemTime.Unknown default with null, which both derived values then pass
         * straight to SystemTime methods.
         */
        public Builder setActivatedOn(SystemTime activatedOn) {
            m_activatedOn = activatedOn;
            return this;
        }

        public Builder setApiVersion(int apiVersion) {
            m_apiVersion = apiVersion;
            return this;
        }

        public Builder setBleRadioFirmwareVersion(String bleRadioFirmwareVersion) {
            m_bleRadioFirmwareVersion = bleRadioFirmwareVersion;
            return this;
        }

        public Builder setBleSoftDeviceVersion(String bleSoftDeviceVersion) {
            m_bleSoftDeviceVersion = bleSoftDeviceVersion;
            return this;
        }

        public Builder setCgmProcessorFirmwareVersion(String cgmProcessorFirmwareVersion) {
            m_cgmProcessorFirmwareVersion = cgmProcessorFirmwareVersion;
            return this;
        }

        public Builder setDetailsAvailable(boolean detailsAvailable) {
            m_isDetailsAvailable = detailsAvailable;
            return this;
        }

        public Builder setFeatureFlags(int featureFlags) {
            m_featureFlags = featureFlags;
            return this;
        }

        public Builder setHardwareVersion(int hardwareVersion) {
            m_hardwareVersion = hardwareVersion;
            return this;
        }

        public Builder setMaxRuntimeDays(int maxRuntimeDays) {
            m_maxRuntimeDays = maxRuntimeDays;
            return this;
        }

        public Builder setMaxStorageTimeDays(int maxStorageTimeDays) {
            m_maxStorageTimeDays = maxStorageTimeDays;
            return this;
        }

        public Builder setNordicAsicHwId(int nordicAsicHwId) {
            m_nordicAsicHwId = nordicAsicHwId;
            return this;
        }

        /**
         * Null is allowed and is what a fresh Builder already holds.
         */
        public Builder setRecordId(Long recordId) {
            m_recordId = recordId;
            return this;
        }

        public Builder setSessionTimeDays(int sessionTimeDays) {
            m_sessionTimeDays = sessionTimeDays;
            return this;
        }

        public Builder setSoftwareNumber(String softwareNumber) {
            m_softwareNumber = softwareNumber;
            return this;
        }

        public Builder setStorageTimeDays(int storageTimeDays) {
            m_storageTimeDays = storageTimeDays;
            return this;
        }

        public Builder setSystemTime(SystemTime systemTime) {
            m_systemTime = systemTime;
            return this;
        }

        /**
         * The ID is not checked against isTransmitterIdValid here.
         */
        public Builder setTransmitterId(TransmitterId transmitterId) {
            m_transmitterId = transmitterId;
            return this;
        }

        public Builder setTransmitterVersion(String transmitterVersion) {
            m_transmitterVersion = transmitterVersion;
            return this;
        }
    }

    /**
     * For example, activation at time T with max storage 112 days and stored 30 days gives 82 ×
     * 86400 = 7,084,800 seconds, so the result is T plus that many seconds. If the stored days
     * exceed the maximum, the offset passed to addSeconds is negative.
     */
    public static SystemTime calculateAb(TransmitterInfo transmitterInfo) {
        // Without details, the day counts are not read at all.
        if (!transmitterInfo.isDetailsAvailable()) {
            return SystemTime.Unknown;
        }

        // The 24L literal makes the whole product long arithmetic, so the day count is widened
        // before the multiplications rather than overflowing int.
        final long storedDaysSeconds = transmitterInfo.getStorageTimeDays() * 24L * 60 * 60;
        final long maxStorageTimeDaysSeconds = transmitterInfo.getMaxStorageTimeDays() * 24L * 60 * 60;
        // getActivatedOn must be non-null here, since addSeconds is called on whatever the Builder
        // stored.
        return transmitterInfo.getActivatedOn().addSeconds(maxStorageTimeDaysSeconds - storedDaysSeconds);
    }

    /**
     * Starts at TimeSpan.MaxValue, so a record without details returns that value instead of a
     * computed one.
     */
    public TimeSpan getTransmitterRemainingTime() {
        TimeSpan timeRemaining = TimeSpan.MaxValue;
        if (m_isDetailsAvailable) {
            // Uses int arithmetic: 112 days gives 112 × 1440 = 161,280 minutes. Results stay in
            // int range for day counts up to 1,491,308.
            TimeSpan maxRuntimeTimeSpan = TimeSpan.fromMinutes(m_maxRuntimeDays * 24 * 60); // converts days to minutes
            // Reads the clock on each call, so the result changes between calls and follows the
            // system time.
            SystemTime current = SystemTime.getCurrentSystemTime();
            // m_activatedOn must be non-null when details are available, since subtract receives
            // it directly.
            TimeSpan sensorAge = current.subtract(m_activatedOn);
            // Compares in seconds and clamps at TimeSpan.Zero. With 112 days of runtime (9,676,800
            // s) and a sensor age of 100 days (8,640,000 s), the difference of 1,036,800 s, twelve
            // days, goes to the TimeSpan constructor. An age of 112 days or more gives Zero.
            timeRemaining = (maxRuntimeTimeSpan.getSeconds() > sensorAge.getSeconds()) ?
                    new TimeSpan(maxRuntimeTimeSpan.getSeconds() - sensorAge.getSeconds()) :
                    TimeSpan.Zero;
        }
        return timeRemaining;
    }

    /**
     * Package-private static readers of the private fields. The Builder copy constructor uses them
     * to copy a record field by field.
     */
    static TransmitterId readTransmitterId(TransmitterInfo info) {
        return info.m_transmitterId;
    }

    static boolean readDetailsAvailable(TransmitterInfo info) {
        return info.m_isDetailsAvailable;
    }

    static SystemTime readSystemTime(TransmitterInfo info) {
        return info.m_systemTime;
    }

    static Long readRecordId(TransmitterInfo info) {
        return info.m_recordId;
    }

    static SystemTime readActivatedOn(TransmitterInfo info) {
        return info.m_activatedOn;
    }

    static String readTransmitterVersion(TransmitterInfo info) {
        return info.m_transmitterVersion;
    }

    static String readSoftwareNumber(TransmitterInfo info) {
        return info.m_softwareNumber;
    }

    static int readStorageTimeDays(TransmitterInfo info) {
        return info.m_storageTimeDays;
    }

    static int readApiVersion(TransmitterInfo info) {
        return info.m_apiVersion;
    }

    static int readMaxRuntimeDays(TransmitterInfo info) {
        return info.m_maxRuntimeDays;
    }

    static int readMaxStorageTimeDays(TransmitterInfo info) {
        return info.m_maxStorageTimeDays;
    }

    static String readCgmProcessorFirmwareVersion(TransmitterInfo info) {
        return info.m_cgmProcessorFirmwareVersion;
    }

    static String readBleRadioFirmwareVersion(TransmitterInfo info) {
        return info.m_bleRadioFirmwareVersion;
    }

    static int readHardwareVersion(TransmitterInfo info) {
        return info.m_hardwareVersion;
    }

    static String readBleSoftDeviceVersion(TransmitterInfo info) {
        return info.m_bleSoftDeviceVersion;
    }

    static int readNordicAsicHwId(TransmitterInfo info) {
        return info.m_nordicAsicHwId;
    }

    static int readSessionTimeDays(TransmitterInfo info) {
        return info.m_sessionTimeDays;
    }

    static int readFeatureFlags(TransmitterInfo info) {
        return info.m_featureFlags;
    }

    /**
     * Leaves every field at its Java default of null, false or 0. Both time fields are therefore
     * null here, unlike the SystemTime.Unknown a fresh Builder holds.
     */
    private TransmitterInfo() {
    }

    /**
     * Stores each argument as given, with no validation and no copying of the referenced objects.
     */
    private TransmitterInfo(Long recordId,
                            SystemTime systemTime,
                            TransmitterId transmitterId,
                            boolean isDetailsAvailable,
                            SystemTime activatedOn,
                            String transmitterVersion,
                            String softwareNumber,
                            int storageTimeDays,
                            int apiVersion,
                            int maxRuntimeDays,
                            int maxStorageTimeDays,
                            String cgmProcessorFirmwareVersion,
                            String bleRadioFirmwareVersion,
                            int hardwareVersion,
                            String bleSoftDeviceVersion,
                            int nordicAsicHwId,
                            int sessionTimeDays,
                            int featureFlags) {
        m_recordId = recordId;
        m_systemTime = systemTime;
        m_transmitterId = transmitterId;
        m_isDetailsAvailable = isDetailsAvailable;
        m_activatedOn = activatedOn;
        m_transmitterVersion = transmitterVersion;
        m_softwareNumber = softwareNumber;
        m_storageTimeDays = storageTimeDays;
        m_apiVersion = apiVersion;
        m_maxRuntimeDays = maxRuntimeDays;
        m_maxStorageTimeDays = maxStorageTimeDays;
        m_cgmProcessorFirmwareVersion = cgmProcessorFirmwareVersion;
        m_bleRadioFirmwareVersion = bleRadioFirmwareVersion;
        m_hardwareVersion = hardwareVersion;
        m_bleSoftDeviceVersion = bleSoftDeviceVersion;
        m_nordicAsicHwId = nordicAsicHwId;
        m_sessionTimeDays = sessionTimeDays;
        m_featureFlags = featureFlags;
    }

    /**
     * Compares all eighteen fields: primitives first, then each reference with a null-safe equals,
     * so two nulls match. recordId and systemTime take part, so records differing only in those
     * are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransmitterInfo that = (TransmitterInfo) o;

        if (m_isDetailsAvailable != that.m_isDetailsAvailable) return false;
        if (m_storageTimeDays != that.m_storageTimeDays) return false;
        if (m_apiVersion != that.m_apiVersion) return false;
        if (m_maxRuntimeDays != that.m_maxRuntimeDays) return false;
        if (m_maxStorageTimeDays != that.m_maxStorageTimeDays) return false;
        if (m_hardwareVersion != that.m_hardwareVersion) return false;
        if (m_nordicAsicHwId != that.m_nordicAsicHwId) return false;
        if (m_sessionTimeDays != that.m_sessionTimeDays) return false;
        if (m_featureFlags != that.m_featureFlags) return false;
        if (m_recordId != null ? !m_recordId.equals(that.m_recordId) : that.m_recordId != null)
            return false;
        if (m_systemTime != null ? !m_systemTime.equals(that.m_systemTime) : that.m_systemTime != null)
            return false;
        if (m_transmitterId != null ? !m_transmitterId.equals(that.m_transmitterId) : that.m_transmitterId != null)
            return false;
        if (m_activatedOn != null ? !m_activatedOn.equals(that.m_activatedOn) : that.m_activatedOn != null)
            return false;
        if (m_transmitterVersion != null ? !m_transmitterVersion.equals(that.m_transmitterVersion) : that.m_transmitterVersion != null)
            return false;
        if (m_softwareNumber != null ? !m_softwareNumber.equals(that.m_softwareNumber) : that.m_softwareNumber != null)
            return false;
        if (m_cgmProcessorFirmwareVersion != null ? !m_cgmProcessorFirmwareVersion.equals(that.m_cgmProcessorFirmwareVersion) : that.m_cgmProcessorFirmwareVersion != null)
            return false;
        if (m_bleRadioFirmwareVersion != null ? !m_bleRadioFirmwareVersion.equals(that.m_bleRadioFirmwareVersion) : that.m_bleRadioFirmwareVersion != null)
            return false;
        return m_bleSoftDeviceVersion != null ? m_bleSoftDeviceVersion.equals(that.m_bleSoftDeviceVersion) : that.m_bleSoftDeviceVersion == null;

    }

    /**
     * Combines the same eighteen fields as equals, in declaration order, with the multiply-by-31
     * step; null counts as 0 and the flag as 1 or 0, so equal records hash alike. A new field must
     * be added here and also in equals, the constructor, the Builder and its copy constructor, the
     * read helpers and toString.
     */
    @Override
    public int hashCode() {
        int result = m_recordId != null ? m_recordId.hashCode() : 0;
        result = 31 * result + (m_systemTime != null ? m_systemTime.hashCode() : 0);
        result = 31 * result + (m_transmitterId != null ? m_transmitterId.hashCode() : 0);
        result = 31 * result + (m_isDetailsAvailable ? 1 : 0);
        result = 31 * result + (m_activatedOn != null ? m_activatedOn.hashCode() : 0);
        result = 31 * result + (m_transmitterVersion != null ? m_transmitterVersion.hashCode() : 0);
        result = 31 * result + (m_softwareNumber != null ? m_softwareNumber.hashCode() : 0);
        result = 31 * result + m_storageTimeDays;
        result = 31 * result + m_apiVersion;
        result = 31 * result + m_maxRuntimeDays;
        result = 31 * result + m_maxStorageTimeDays;
        result = 31 * result + (m_cgmProcessorFirmwareVersion != null ? m_cgmProcessorFirmwareVersion.hashCode() : 0);
        result = 31 * result + (m_bleRadioFirmwareVersion != null ? m_bleRadioFirmwareVersion.hashCode() : 0);
        result = 31 * result + m_hardwareVersion;
        result = 31 * result + (m_bleSoftDeviceVersion != null ? m_bleSoftDeviceVersion.hashCode() : 0);
        result = 31 * result + m_nordicAsicHwId;
        result = 31 * result + m_sessionTimeDays;
        result = 31 * result + m_featureFlags;
        return result;
    }

    /**
     * Produces a multi-line dump with one field per line. String fields are wrapped in single
     * quotes, and null values print as null.
     */
    @Override
    public String toString() {
        return "\nTRANSMITTER_INFO:\n{" +
                "\nrecordId=" + m_recordId+
                "\nsystemTime=" + m_systemTime +
                "\ntransmitterId=" + m_transmitterId +
                "\nisDetailsAvailable=" + m_isDetailsAvailable +
                "\nactivatedOn=" + m_activatedOn +
                "\ntransmitterVersion='" + m_transmitterVersion + '\'' +
                "\nsoftwareNumber='" + m_softwareNumber + '\'' +
                "\nstorageTimeDays=" + m_storageTimeDays +
                "\napiVersion=" + m_apiVersion +
                "\nmaxRuntimeDays=" + m_maxRuntimeDays +
                "\nmaxStorageTimeDays=" + m_maxStorageTimeDays +
                "\ncgmProcessorFirmwareVersion='" + m_cgmProcessorFirmwareVersion + '\'' +
                "\nbleRadioFirmwareVersion='" + m_bleRadioFirmwareVersion + '\'' +
                "\nhardwareVersion=" + m_hardwareVersion +
                "\nbleSoftDeviceVersion='" + m_bleSoftDeviceVersion + '\'' +
                "\nnordicAsicHwId=" + m_nordicAsicHwId +
                "\nsessionTimeDays=" + m_sessionTimeDays +
                "\nfeatureFlags=" + m_featureFlags +
                "\n}";
    }

    /**
     * Getters return the stored references directly. Time and ID values may be null when a Builder
     * was given null or the no-argument constructor was used.
     */
    public SystemTime getActivatedOn() {
        return m_activatedOn;
    }

    public int getApiVersion() {
        return m_apiVersion;
    }

    public String getBleRadioFirmwareVersion() {
        return m_bleRadioFirmwareVersion;
    }

    public String getBleSoftDeviceVersion() {
        return m_bleSoftDeviceVersion;
    }

    public String getCgmProcessorFirmwareVersion() {
        return m_cgmProcessorFirmwareVersion;
    }

    public int getFeatureFlags() {
        return m_featureFlags;
    }

    public int getHardwareVersion() {
        return m_hardwareVersion;
    }

    public int getMaxRuntimeDays() {
        return m_maxRuntimeDays;
    }

    public int getMaxStorageTimeDays() {
        return m_maxStorageTimeDays;
    }

    public int getNordicAsicHwId() {
        return m_nordicAsicHwId;
    }

    public int getSessionTimeDays() {
        return m_sessionTimeDays;
    }

    public String getSoftwareNumber() {
        return m_softwareNumber;
    }

    public int getStorageTimeDays() {
        return m_storageTimeDays;
    }

    public SystemTime getSystemTime() {
        return m_systemTime;
    }

    public TransmitterId getTransmitterId() {
        return m_transmitterId;
    }

    public String getTransmitterVersion() {
        return m_transmitterVersion;
    }

    public boolean isDetailsAvailable() {
        return m_isDetailsAvailable;
    }
}
