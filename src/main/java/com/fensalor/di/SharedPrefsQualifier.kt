package com.fensalor.di

/**
 * Qualifier for shared preferences.
 * Used to differentiate between different types of shared preferences.
 */
enum class SharedPrefsQualifier {
    /**
     * Qualifier for encrypted shared preferences.
     */
    ENCRYPTED,

    /**
     * Qualifier for default shared preferences.
     */
    DEFAULT
}
