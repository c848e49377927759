/*
 * Sealed marker type that FensalorDeviceConfigRoomConverter implements.
 */
package com.fensalor.storage

internal sealed interface FensalorRoomConverter
