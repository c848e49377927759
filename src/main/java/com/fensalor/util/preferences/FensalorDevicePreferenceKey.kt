/*
 * Typed preference keys, each giving the stored key string, the value's class and an optional
 * default. Regular holds a fixed key, while Guid and BluetoothAddress rebuild theirs on every read
 * by joining a prefix with a GUID.
 */
package com.fensalor.util.preferences

import kotlin.reflect.KClass

sealed interface FensalorDevicePreferenceKey<T> {
    val key: String
    val type: KClass<*>
    val defaultValue: T?

    data class Regular<T>(
        override val key: String,
        override val type: KClass<*>,
        override val defaultValue: T? = null
    ) : FensalorDevicePreferenceKey<T>

    sealed interface GuidKey<T> : FensalorDevicePreferenceKey<T> {
        val prefixKey: String
        val guid: String
    }

    data class Guid<T>(
        override val prefixKey: String,
        override val guid: String,
        override val type: KClass<*>,
        override val defaultValue: T? = null,
    ) : GuidKey<T> {
        override val key: String
            get() = "$prefixKey$guid"
    }

    data class BluetoothAddress(
        val guid: String,
        override val defaultValue: String? = null
    ) : FensalorDevicePreferenceKey<String> {

        override val key: String
            get() = "$PREFIX_KEY$guid"
        /**
         * Type is fixed to String and the prefix is fixed, so guid "abc" gives key
         * "ble_address_abc".
         */
        override val type: KClass<*> = String::class

        companion object {
            private const val PREFIX_KEY = "ble_address_"
        }

    }
}
