/*
 * Builders that fill the key's type from the reified type argument, so regularKeyOf<Int>("k")
 * records Int::class.
 */
@file:JvmName("FensalorDevicePreferenceKeyKt")

package com.fensalor.util.preferences

inline fun <reified T> regularKeyOf(
    key: String,
    defaultValue: T? = null,
): FensalorDevicePreferenceKey.Regular<T> {
    return FensalorDevicePreferenceKey.Regular(
        key = key,
        type = T::class,
        defaultValue = defaultValue,
    )
}

/**
 * Takes guid before prefixKey, the reverse of the Guid constructor, so named arguments avoid
 * swapping them.
 */
inline fun <reified T> guidKeyOf(
    guid: String,
    prefixKey: String,
    defaultValue: T? = null
): FensalorDevicePreferenceKey.Guid<T> {
    return FensalorDevicePreferenceKey.Guid(
        prefixKey = prefixKey,
        guid = guid,
        type = T::class,
        defaultValue = defaultValue
    )
}
