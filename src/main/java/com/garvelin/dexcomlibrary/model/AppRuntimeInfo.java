/*
 * Describes the running app and the device it runs on as seven strings, built through the nested
 * Builder and annotated for storage with app_name as primary key. compareValue joins all seven
 * into one string, so two snapshots can be compared with a single string equality.
 */
package com.garvelin.dexcomlibrary.model;

public class AppRuntimeInfo {

    @DatabasePrimaryKey
    @DatabaseColumn("app_name")
    private final String AppName;
    @DatabaseColumn("app_number")
    private final String AppNumber;
    @DatabaseColumn("app_version")
    private final String AppVersion;
    @DatabaseColumn("device_manufacturer")
    private final String DeviceManufacturer;
    @DatabaseColumn("device_model")
    private final String DeviceModel;
    @DatabaseColumn("device_os_name")
    private final String DeviceOsName;
    @DatabaseColumn("device_os_version")
    private final String DeviceOsVersion;


    /**
     * Joins the fields in declaration order with no separator, and a null field contributes the
     * text "null". For example, name "A", number "1" and version "2" with the rest unset give
     * "A12nullnullnullnull".
     */
    public String compareValue() {
        return AppName + AppNumber + AppVersion
                + DeviceManufacturer + DeviceModel
                + DeviceOsName + DeviceOsVersion;
    }

    /**
     * Private, so instances come only from Builder.build; the fields are final with no setters, so
     * an instance never changes after construction.
     */
    private AppRuntimeInfo(
            String appName, String appNumber,
            String appVersion, String deviceManufacturer,
            String deviceModel, String deviceOsName,
            String deviceOsVersion) {
        AppName = appName;
        AppNumber = appNumber;
        AppVersion = appVersion;
        DeviceManufacturer = deviceManufacturer;
        DeviceModel = deviceModel;
        DeviceOsName = deviceOsName;
        DeviceOsVersion = deviceOsVersion;
    }


    /**
     * Each setter returns the builder for chaining, and any field never set stays null in the
     * built object. build copies the current values into a new instance, so the builder can be
     * changed and built again without affecting earlier results.
     */
    public static class Builder {
        private String m_appName;
        private String m_appNumber;
        private String m_appVersion;
        private String m_deviceManufacturer;
        private String m_deviceModel;
        private String m_deviceOsName;
        private String m_deviceOsVersion;

        public AppRuntimeInfo build() {
            return new AppRuntimeInfo(
                    m_appName, m_appNumber, m_appVersion,
                    m_deviceManufacturer, m_deviceModel,
                    m_deviceOsName, m_deviceOsVersion
            );
        }

        public Builder setAppName(final String appName) {
            this.m_appName = appName;
            return this;
        }


        public Builder setAppNumber(final String appNumber) {
            m_appNumber = appNumber;
            return this;
        }

        public Builder setAppVersion(final String appVersion) {
            m_appVersion = appVersion;
            return this;
        }

        public Builder setDeviceManufacturer(final String deviceManufacturer) {
            m_deviceManufacturer = deviceManufacturer;
            return this;
        }

        public Builder setDeviceModel(final String deviceModel) {
            m_deviceModel = deviceModel;
            return this;
        }

        public Builder setDeviceOsName(final String deviceOsName) {
            m_deviceOsName = deviceOsName;
            return this;
        }

        public Builder setDeviceOsVersion(final String deviceOsVersion) {
            m_deviceOsVersion = deviceOsVersion;
            return this;
        }
    }

}
