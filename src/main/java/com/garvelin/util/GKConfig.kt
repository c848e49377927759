package com.garvelin.util

import android.content.Context

object GKConfig {

    const val APP_GARVELIN: String = "Garvelin"
    const val APP_KIOSK: String = "Kiosk"
    const val APP_CRO: String = "CRO"
    const val APP_NONE: String = "None"

    const val LEGACY_PRODUCTION_URL: String = "https://api.app.example"
    const val PRODUCTION_SERVER: String = "https://global.api.app.example"
    const val QA_FOODS_URL: String = "https://qa-eu-foods-api.app.example"
    const val PRODUCTION_FOODS_URL: String = "https://foods-api.app.example"

    /**
     * Base URL of the web API.
     */
    @JvmField
    var WEB_API_BASE_URL: String = PRODUCTION_SERVER

    @JvmField
    var MIDDLEWARE_BASE_URL: String = "https://api-v2-middleware.app.example"

    /**
     * Base URL of the food and nutrition API.
     */
    @JvmField
    var FOODS_BASE_URL: String = PRODUCTION_FOODS_URL

    /**
     * Base URL of the global API.
     */
    @JvmField
    var GLOBAL_API_BASE_URL: String = PRODUCTION_SERVER

    /**
     * Base URL of the API for US users.
     */
    @JvmField
    var DEFAULT_US_API_BASE_URL: String = "https://us.api.app.example"

    @JvmField
    var PRODUCT_STORE_BASE_URL: String = "https://shop.app.example/cart/"


    /**
     * Identifier of the shopify product variant
     */
    @JvmField
    var SHOPIFY_USB_C_PRODUCT_VARIANT_ID: Long = 42299804937

    /**
     * Base analyzer URL server
     */
    @JvmField
    var FENSALOR_ANALYZER_URL: String = "https://us.upload.app.example"

    /**
     * appName holds the same text as the matching APP_* constant, and toString returns it.
     */
    enum class AppType(private val appName: String) {
        GARVELIN("Garvelin"),
        KIOSK("Kiosk"),
        CRO("CRO"),
        NONE("None");

        override fun toString(): String {
            return appName
        }
    }

    @JvmStatic
    fun getApp(context: Context): AppType {
        // Under Espresso tests the app type comes from MockUtil rather than the application class,
        // so tests can choose which app they run as.
        if (MockUtil.isRunningTest()) {
            return MockUtil.appType
        }
        // The application class name decides which app is running
        val packageName = context.applicationInfo.className
        val appType: AppType
        // className is null when the manifest declares no application class. That case, like any
        // unlisted class name, gives NONE.
        if (packageName != null) {
            appType = when (packageName) {
                "com.garvelin.cro.CroApplication" -> AppType.CRO
                "com.garvelin.kiosk.KioskApplication" -> AppType.KIOSK
                "com.garvelin.garvelin.GarvelinApplication" -> AppType.GARVELIN
                else -> AppType.NONE
            }
        } else {
            appType = AppType.NONE
        }
        return appType
    }

    @JvmStatic
    fun isCro(context: Context): Boolean {
        return getApp(context) == AppType.CRO
    }

    @JvmStatic
    fun isKiosk(context: Context): Boolean {
        return getApp(context) == AppType.KIOSK
    }

    /**
     * Returns the same result as isGarvelin; both are true only for GARVELIN.
     */
    @JvmStatic
    fun isRedesign(context: Context): Boolean {
        return getApp(context) == AppType.GARVELIN
    }

    fun isGarvelin(context: Context): Boolean {
        return getApp(context) == AppType.GARVELIN
    }

}
