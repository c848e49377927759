/*
 * Read-only record of a device's descriptive strings plus its SystemId and DeviceAddress, filled
 * only through the nested Builder. Builder writes straight into a private DeviceInfo2. build()
 * hands that instance over and starts a new one, so a built object stops changing once returned.
 * Fields that were never set stay null.
 */
package com.priveren.ddcs.lillydevice.common;

import java.io.Serializable;

public final class DeviceInfo2 implements Serializable {
    private String serialNumber;
    private String manufacturer;
    private String firmwareVersion;
    private String modelName;
    private String softwareVersion;
    private SystemId systemId;
    private String hardwareVersion;
    private DeviceAddress address;

    /**
     * Private so instances come only from builder().
     */
    private DeviceInfo2() {

    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public SystemId getSystemId() {
        return systemId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public DeviceAddress getAddress() {
        return address;
    }

    public static class Builder {
        /**
         * The instance being filled. Setters write its private fields directly, which the nesting
         * permits.
         */
        private DeviceInfo2 info = new DeviceInfo2();

        private Builder() {

        }

        /**
         * Example: after builder().modelName("X").build(), a further modelName call affects only
         * the next build, not the object already returned.
         */
        public DeviceInfo2 build() {
            DeviceInfo2 result = info;
            info = new DeviceInfo2();
            return result;
        }

        public Builder firmwareVersion(String firmwareVersion) {
            info.firmwareVersion = firmwareVersion;
            return this;
        }

        public Builder manufacturer(String manufacturer) {
            info.manufacturer = manufacturer;
            return this;
        }

        public Builder modelName(String modelName) {
            info.modelName = modelName;
            return this;
        }

        public Builder softwareVersion(String softwareVersion) {
            info.softwareVersion = softwareVersion;
            return this;
        }

        public Builder systemId(SystemId systemId) {
            info.systemId = systemId;
            return this;
        }

        public Builder serialNumber(String serialNumber) {
            info.serialNumber = serialNumber;
            return this;
        }

        public Builder hardwareVersion(String hardwareVersion) {
            info.hardwareVersion = hardwareVersion;
            return this;
        }

        public Builder address(DeviceAddress address) {
            info.address = address;
            return this;
        }
    }

    /**
     * Each call gives an independent builder with its own empty instance.
     */
    public static Builder builder() {
        return new Builder();
    }
}
