// Stand-in for the Airship SDK (not served by Maven Central): the takeOff settings, kept as given.
package com.urbanairship;

public class AirshipConfigOptions {
    public final String appKey;
    public final String appSecret;
    public final boolean inProduction;
    public final int logLevel;
    public final int notificationIcon;
    public final int notificationAccentColor;
    public final String notificationChannel;

    private AirshipConfigOptions(Builder b) {
        appKey = b.inProduction ? b.productionAppKey : b.developmentAppKey;
        appSecret = b.inProduction ? b.productionAppSecret : b.developmentAppSecret;
        inProduction = b.inProduction;
        // A log level that is never set stays 0 here. Airship's builder defaults to Log.DEBUG in
        // development and Log.ERROR in production.
        logLevel = b.inProduction ? b.productionLogLevel : b.developmentLogLevel;
        notificationIcon = b.notificationIcon;
        notificationAccentColor = b.notificationAccentColor;
        notificationChannel = b.notificationChannel;
    }

    public static class Builder {
        private String productionAppKey, productionAppSecret, developmentAppKey, developmentAppSecret;
        private boolean inProduction;
        private int developmentLogLevel, productionLogLevel, notificationIcon, notificationAccentColor;
        private String notificationChannel;

        public Builder setProductionAppKey(String v) { productionAppKey = v; return this; }
        public Builder setProductionAppSecret(String v) { productionAppSecret = v; return this; }
        public Builder setDevelopmentAppKey(String v) { developmentAppKey = v; return this; }
        public Builder setDevelopmentAppSecret(String v) { developmentAppSecret = v; return this; }
        public Builder setInProduction(boolean v) { inProduction = v; return this; }
        public Builder setDevelopmentLogLevel(int v) { developmentLogLevel = v; return this; }
        public Builder setProductionLogLevel(int v) { productionLogLevel = v; return this; }
        public Builder setNotificationIcon(int v) { notificationIcon = v; return this; }
        public Builder setNotificationAccentColor(int v) { notificationAccentColor = v; return this; }
        public Builder setNotificationChannel(String v) { notificationChannel = v; return this; }

        public AirshipConfigOptions build() { return new AirshipConfigOptions(this); }
    }
}
