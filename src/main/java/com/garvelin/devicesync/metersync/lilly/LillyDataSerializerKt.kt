/*
 * Holds the marker strings `LillyDataSerializer` writes, unterminated, at the start of each
 * section or metadata field; only the export tag has a trailing "1".
 */
@file:JvmName("LillyDataSerializerKt")

package com.garvelin.devicesync.metersync.lilly

internal const val TAG_EXPORT = "!TAG!SEPARATOR!TAG!EXPORT!1"
internal const val TAG_SERIAL = "!TAG!SEPARATOR!TAG!SERIAL!"
internal const val TAG_NAME = "!TAG!SEPARATOR!TAG!NAME!"
internal const val TAG_UUID = "!TAG!SEPARATOR!TAG!UUID!"
internal const val TAG_MODEL = "!TAG!SEPARATOR!TAG!MODEL!"
internal const val TAG_SYSID = "!TAG!SEPARATOR!TAG!SYSID!"
internal const val TAG_FWREV = "!TAG!SEPARATOR!TAG!FWREV!"
internal const val TAG_MANUFACTURER = "!TAG!SEPARATOR!TAG!MANUFACTURER!"
internal const val TAG_SWREV = "!TAG!SEPARATOR!TAG!SWREV!"
internal const val TAG_HWREV = "!TAG!SEPARATOR!TAG!HWREV!"
internal const val TAG_VALUES = "!TAG!SEPARATOR!TAG!VALUES!"
internal const val TAG_EVENTS = "!TAG!SEPARATOR!TAG!EVENTS!"
