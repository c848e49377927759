package com.priveren.ddcs.lillydevice.insulin;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.ble.uuid.DeviceInfoUuids;
import app.ble.uuid.ServiceUuids;
import model.DeviceConfig;
import app.insulin.GlucoseReading;
import app.insulin.InsulinDose;
import app.insulin.MedicationType;
import timing.TimeDefaults;

/**
 * Configuration container for identifying device properties.
 */
public class InjectorConfig implements DeviceConfig {
    /**
     * Fields are written only through Builder. Unset UUIDs stay null, and the getters return them
     * as is.
     */
    private UUID serviceUuid;
    private UUID deviceInfoUuid;
    private UUID serialUuid;
    private UUID alertUuid;
    private UUID dataUuid;
    private UUID statusUuid;
    private UUID timeUuid;
    private UUID eventUuid;
    private String firmwareVersion;
    private boolean penMarked = false;
    private DeviceModel model;
    private UUID batteryUuid;
    private UUID commandUuid;
    private UUID bolusUuid;
    private boolean enabled;
    private boolean fetchable;
    private boolean fetchFlag;
    private boolean serialCheck;
    private String[] stringTable;
    private boolean extendedMode;
    private UUID auxUuidA;
    private UUID auxUuidB;
    private UUID auxUuidC;
    private boolean baseMode = true;
    private static InjectorConfig defaultConfig;
    private static InjectorConfig penConfig;
    private static ProfileSource profileSource;

    /**
     * Private, so configurations come only from Builder, through builder() or the factory methods
     * below.
     */
    private InjectorConfig() {
    }

    /**
     * Returns the default configuration for this device.
     *
     * @return A shared factory default injector configuration.
     */
    public static InjectorConfig getDefault() {
        // The default is the Smart Button V5 configuration, and both calls return the same shared
        // instance.
        return getTempoSmartButtonV5Config();
    }

    /**
     * Returns a factory default configuration set for a Tempo Smart Button (V5).
     *
     * @return A shared injector configuration for a Tempo Smart Button (V5).
     */
    public static InjectorConfig getTempoSmartButtonV5Config() {
        // The configuration is built on the first call and then cached. Every caller shares this
        // instance, so it must not be changed.
        if (defaultConfig == null) {
            // Eight device information field names, including pnpId. The V6 table below omits
            // pnpId.
            String[] strArr = {
                    "manufacturerName",
                    "modelNumber",
                    "serialNumber",
                    "hardwareRevision",
                    "firmwareRevision",
                    "softwareRevision",
                    "systemId",
                    "pnpId"
            };
            // fetchable=true enables estimate(). The aux UUIDs are left null, and baseMode keeps
            // its default of true.
            defaultConfig = builder()
                    .setFirmwareVersion("5.0")
                    .setModel(DeviceModel.TEMPOSMARTBUTTONV5)
                    .setServiceUuid(ServiceUuids.ProtocolUuids.shortUuidTwo)
                    .setDeviceInfoUuid(ServiceUuids.ProtocolUuids.uuidOne)
                    .setSerialUuid(ServiceUuids.ProtocolUuids.uuidTwo)
                    .setAlertUuid(ServiceUuids.ProtocolUuids.uuidThree)
                    .setDataUuid(ServiceUuids.ProtocolUuids.uuidFour)
                    .setStatusUuid(ServiceUuids.ProtocolUuids.uuidFive)
                    .setTimeUuid(ServiceUuids.ProtocolUuids.shortUuid)
                    .setEventUuid(ServiceUuids.ProtocolUuids.uuidSix)
                    .setBolusUuid(ServiceUuids.ControlUuids.uuidOne)
                    .setBatteryUuid(ServiceUuids.ControlUuids.uuidTwo)
                    .setCommandUuid(ServiceUuids.ControlUuids.shortUuid)
                    .setEnabled(true)
                    .setFetchFlag(false)
                    .setSerialCheck(false)
                    .setFetchable(true)
                    .setStringTable(strArr)
                    .setExtendedMode(false)
                    .build();
        }
        return defaultConfig;
    }

    public static InjectorConfig getTempoPenV6Config() {
        // Created lazily and shared, the same way as the V5 configuration.
        if (penConfig == null) {
            String[] strArr = {
                    "manufacturerName",
                    "modelNumber",
                    "serialNumber",
                    "hardwareRevision",
                    "firmwareRevision",
                    "softwareRevision",
                    "systemId"
            };
            // fetchable=false makes estimate() always return null for this model. setPenEventUuid
            // stores its value in auxUuidC.
            penConfig = builder()
                    .markPenConfig()
                    .setFirmwareVersion("6.0")
                    .setModel(DeviceModel.TEMPOSMARTPENV6)
                    .setServiceUuid(DeviceInfoUuids.SensorUuids.shortUuidOne)
                    .setDeviceInfoUuid(DeviceInfoUuids.SensorUuids.uuidTwo)
                    .setSerialUuid(DeviceInfoUuids.SensorUuids.uuidThree)
                    .setAlertUuid(DeviceInfoUuids.SensorUuids.uuidFour)
                    .setDataUuid(DeviceInfoUuids.SensorUuids.uuidFive)
                    .setTimeUuid(DeviceInfoUuids.SensorUuids.shortUuidTwo)
                    .setEventUuid(DeviceInfoUuids.SensorUuids.uuidSix)
                    .setBolusUuid(DeviceInfoUuids.PairingUuids.uuidOne)
                    .setBatteryUuid(DeviceInfoUuids.PairingUuids.uuidTwo)
                    .setCommandUuid(DeviceInfoUuids.PairingUuids.shortUuid)
                    .setEnabled(true)
                    .setFetchFlag(false)
                    .setSerialCheck(false)
                    .setFetchable(false)
                    .setStringTable(strArr)
                    .setBaseMode(false)
                    .setAuxUuidA(DeviceInfoUuids.VendorUuids.uuidThree)
                    .setAuxUuidB(DeviceInfoUuids.VendorUuids.uuidTwo)
                    .setPenEventUuid(DeviceInfoUuids.SensorUuids.uuidSeven)
                    .setExtendedMode(true)
                    .build();
        }
        return penConfig;
    }

    /**
     * Attempts to find the best match for the insulin used in an absorption
     * rate graph.
     *
     * @param rawRate The rate value read from the device at a given time interval.
     * @return The insulin model (insulin type) most likely matching the measured
     * absorption curve, null if no match is found.
     */
    private MedicationType findBestCandidate(long rawRate) {
        DoseCurve curve = new DoseCurve(rawRate);
        Coefficients coeff = curve.solve();
        // Coefficients outside the ranges checked in Coefficients.isValid() produce no match.
        if (!coeff.isValid()) {
            return null;
        }

        // At least two profiles are needed, or get(1) below throws IndexOutOfBoundsException. The
        // list is sorted in place, so the source's own list is reordered.
        List<Candidate> models = getProfileSource().getProfiles();
        // This must run before sorting, because Candidate.distance() dereferences the measured
        // coefficients set here.
        applyFit(models, coeff);
        Collections.sort(models, CandidateOrder.byDistance);
        Candidate bestMatch = models.get(0);
        Candidate secondBestMatch = models.get(1);
        // Absolute cut-off: a best distance of 7 or more counts as no match.
        if (bestMatch.distance() >= 7) {
            return null;
        }
        // Ambiguity check: the runner-up must be more than twice as far away as the best. Best 2
        // and second 5 give a ratio of 2.5, so the best matches. Best 3 and second 5 give 1.67, so
        // the method returns null. A best distance of 0 gives Infinity or NaN, neither of which is
        // <= 2, so the best is returned.
        if (secondBestMatch.distance() / bestMatch.distance() <= 2) {
            return null;
        }

        return bestMatch.getModel();
    }

    private void applyFit(List<Candidate> models, Coefficients coeff) {

        for (Candidate candidate : models) {
            candidate.setMeasured(coeff);
        }
    }

    /**
     * Returns a builder for building an instance of this class.
     *
     * @return A blank builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the UUID identifying the battery characteristic.
     *
     * @return Battery characteristic UUID.
     */
    public UUID getBatteryUuid() {
        return this.batteryUuid;
    }

    /**
     * Returns the insulin delivery device model type.
     *
     * @return The device model type.
     * @see DeviceModel
     */
    public DeviceModel getModel() {
        return this.model;
    }

    /**
     * Returns the UUID for the command characteristic.
     *
     * @return Command characteristic UUID.
     */
    public UUID getCommandUuid() {
        return this.commandUuid;
    }

    /**
     * Returns the UUID of the bolus characteristic
     *
     * @return Bolus characteristic UUID
     */
    public UUID getBolusUuid() {
        return this.bolusUuid;
    }

    /**
     * Returns the UUID of the service
     *
     * @return Service UUID
     */
    public UUID getServiceUuid() {
        return this.serviceUuid;
    }

    /**
     * Returns the UUID for the device's data characteristic
     *
     * @return Device data characteristic UUID
     */
    public UUID getDataUuid() {
        return this.dataUuid;
    }

    /**
     * Returns the UUID for the device's status characteristic
     *
     * @return Device status characteristic UUID
     */
    public UUID getStatusUuid() {
        return this.statusUuid;
    }

    /**
     * Returns the UUID for the device's time characteristic
     *
     * @return Device time characteristic UUID
     */
    public UUID getTimeUuid() {
        return this.timeUuid;
    }

    /**
     * Returns the firmware version as a string.
     *
     * @return Firmware string.
     */
    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * Returns the UUID for device event characteristics.
     *
     * @return Device event characteristic UUID
     */
    public UUID getEventUuid() {
        return this.eventUuid;
    }

    /**
     * Returns the UUID for the device's info characteristic
     *
     * @return Device info characteristic UUID
     */
    public UUID getDeviceInfoUuid() {
        return this.deviceInfoUuid;
    }

    /**
     * Returns the UUID for the device's serial characteristic
     *
     * @return Device serial characteristic UUID
     */
    public UUID getSerialUuid() {
        return this.serialUuid;
    }

    /**
     * Returns the names of the device information fields.
     *
     * @return An array of field names.
     */
    public String[] getStringTable() {
        // Returns the internal array, not a copy, so changes affect the shared configuration.
        return this.stringTable;
    }

    /**
     * Returns a source that can be used to query insulin profiles.
     *
     * @return A source containing profile data.
     */
    public ProfileSource getProfileSource() {
        // Without an installed source, a new DefaultProfileSource is created on each call, so each
        // estimate works on a fresh profile list.
        return profileSource == null ? new DefaultProfileSource() : profileSource;
    }

    /**
     * Specifies if this device is enabled (active).
     *
     * @return Boolean flag denoting if the device is active.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Specifies whether records should be fetched off this device.
     *
     * @return Flag denoting whether the device records can be fetched or not.
     */
    public boolean isFetchable() {
        return fetchable;
    }

    /**
     * Estimates which insulin product best fits the given raw rate.
     *
     * @param rawRate The raw rate read from the device
     * @return The identification of the insulin product estimated to be used.  If
     * the configuration is not fetchable or no match is found, it returns null.
     */
    public MedicationType estimate(long rawRate) {
        // Non-fetchable configurations skip fitting entirely.
        return isFetchable() ? findBestCandidate(rawRate) : null;
    }
    
    /**
    * Accepts a set of attributes and modifies or finalizes them based on values
    * they contain. This may result in additional properties being set or the identification
    * of properties that should be changed to better reflect the data.
    *
    * @param rec The source record to inspect and modify for finalization.
     *
     * @return A finalized representation of the data.
     */
    public GlucoseReading buildRecord(GlucoseReading rec) {
        GlucoseReading.Builder builder = GlucoseReading.builder();
        InsulinDose.Builder doseBuild = InsulinDose.builder();
        // A counter policy exists only when the record has a dose with a counter.
        CounterPolicy policy = null;
        if (rec.getDose() != null && rec.getDose().getCounter() != null) {
            policy = new CounterPolicy(rec.getDose().getCounter().getValue());
        }
        // This stays true unless the offset check below runs and fails. Only then can the policy
        // override decide validity.
        boolean flag = true;
        if (rec.getAnchor() != null) {
            // The anchor's time must be non-null, because equals() is called on it.
            boolean isDefaultTime = rec.getAnchor().getTime().equals(TimeDefaults.DEFAULT_INSTANT);
            builder.withValid(isDefaultTime);
            if (!isDefaultTime && rec.getOffset() != null) {
                // The record is valid if the offset ends at 251 or starts at -1. For example, an
                // end of 251 passes whatever the start is.
                flag = rec.getOffset().getEnd() == 251 || rec.getOffset().getStart() == -1;
                builder.withValid(flag);
            }
        }
        if(policy != null) {
            boolean z;
            // A raw rate of 255 flags the record whether or not a policy exists. A capped policy
            // also flags it.
            if(rec.getRawRate() == 255 || policy.isCapped()) {
                z = true;
            } else {
                z = false;
            }
            builder.withFlagged(z);
            doseBuild.withDelivered(policy.isDelivered());
            // The policy override replaces validity only when the offset check ran and failed.
            if (!flag) {
                builder.withValid(policy.isOverride());
            }
        } else {
            builder.withFlagged( rec.getRawRate() == 255);
        }
        // Bolus ids below 5 or above 40 force valid, flagged and delivered to true; 5 and 40
        // themselves do not. The id is checked for null before unboxing.
        if (rec.getDose() != null && rec.getDose().getBolusId() != null &&
                (rec.getDose().getBolusId() < 5 || rec.getDose().getBolusId() > 40)) {

            builder.withValid(true);
            builder.withFlagged(true);
            doseBuild.withDelivered(true);
        }
        if (rec.getFlags() != null && rec.getFlags().isBit0()) {
            builder.withValid(true);
        }
        // withValid may be called several times above. The calls run in this order: default time,
        // offset, policy override, bolus range, suppression. All of these decisions come before
        // copyFrom(rec).
        builder.copyFrom(rec);
        // The dose, along with the delivered value decided above, is attached only when the record
        // has one.
        if (rec.getDose() != null) {
            doseBuild.copyFrom(rec.getDose());
            builder.withDose(doseBuild.build());
        }
        return builder.build();
    }

    /**
     * Returns the UUID for device alert characteristic
     *
     * @return A UUID
     */
    public UUID getAlertUuid() {
        return this.alertUuid;
    }

    public static class Builder {
        private InjectorConfig config;

        private Builder() {
            this.config = new InjectorConfig();
        }

        public Builder setAuxUuidA(UUID uuid) {
            this.config.auxUuidA = uuid;
            return this;
        }

        /**
         * Hands out the current instance and starts a fresh one, so reusing the builder never
         * alters configurations already built.
         */
        public InjectorConfig build() {
            InjectorConfig config = this.config;
            this.config = new InjectorConfig();
            return config;
        }

        public Builder setAuxUuidB(UUID uuid) {
            this.config.auxUuidB = uuid;
            return this;
        }

        public Builder setAlertUuid(UUID uuid) {
            this.config.alertUuid = uuid;
            return this;
        }

        public Builder setSerialCheck(boolean flag) {
            this.config.serialCheck = flag;
            return this;
        }

        /**
         * Only ever sets penMarked to true. A new configuration starts with it false.
         */
        public Builder markPenConfig() {
            this.config.penMarked = true;
            return this;
        }

        public Builder setSerialUuid(UUID uuid) {
            this.config.serialUuid = uuid;
            return this;
        }

        public Builder setFetchFlag(boolean flag) {
            this.config.fetchFlag = flag;
            return this;
        }

        public Builder setModel(DeviceModel model) {
            this.config.model = model;
            return this;
        }

        public Builder setBatteryUuid(UUID uuid) {
            this.config.batteryUuid = uuid;
            return this;
        }

        public Builder setCommandUuid(UUID uuid) {
            this.config.commandUuid = uuid;
            return this;
        }

        public Builder setBolusUuid(UUID uuid) {
            this.config.bolusUuid = uuid;
            return this;
        }

        public Builder setServiceUuid(UUID uuid) {
            this.config.serviceUuid = uuid;
            return this;
        }

        public Builder setDataUuid(UUID uuid) {
            this.config.dataUuid = uuid;
            return this;
        }

        public Builder setStatusUuid(UUID uuid) {
            this.config.statusUuid = uuid;
            return this;
        }

        public Builder setTimeUuid(UUID uuid) {
            this.config.timeUuid = uuid;
            return this;
        }

        public Builder setFirmwareVersion(String version) {
            this.config.firmwareVersion = version;
            return this;
        }

        public Builder setEventUuid(UUID uuid) {
            this.config.eventUuid = uuid;
            return this;
        }

        public Builder setDeviceInfoUuid(UUID uuid) {
            this.config.deviceInfoUuid = uuid;
            return this;
        }

        public Builder setStringTable(String[] strArr) {
            this.config.stringTable = strArr;
            return this;
        }

        /**
         * baseMode starts true on a new configuration. Only the V6 factory sets it to false.
         */
        public Builder setBaseMode(boolean flag) {
            this.config.baseMode = flag;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.config.enabled = enabled;
            return this;
        }

        public Builder setExtendedMode(boolean flag) {
            this.config.extendedMode = flag;
            return this;
        }

        public Builder setFetchable(boolean fetchable) {
            this.config.fetchable = fetchable;
            return this;
        }

        /**
         * Writes auxUuidC; there is no separate pen event field.
         */
        public Builder setPenEventUuid(UUID uuid) {
            this.config.auxUuidC = uuid;
            return this;
        }
    }
}
