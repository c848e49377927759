/*
 * With Gson, these constants are read and written as "enabled" and "disabled_for_study" instead of
 * their Kotlin names.
 */
package com.garvelin.config

import com.google.gson.annotations.SerializedName

enum class FeatureFlag {
    @SerializedName("enabled")
    ENABLED,

    @SerializedName("disabled_for_study")
    DISABLED_FOR_STUDY
}
