/*
 * Returns the default time zone's ID as UTF-8 bytes, for example "Europe/Berlin".
 */
package com.fenlevio.fensalor.util

import java.util.TimeZone

class TimezoneHelper {
    companion object {

        @JvmStatic
        fun getTimezone(): ByteArray {
            val timezone = TimeZone.getDefault().id
            return timezone.toByteArray()
        }
    }
}
