/*
 * Serves the inherited RemindersProvider under this app's own authority string.
 */
package com.garvelin.cro.provider

import com.garvelin.library.provider.RemindersProvider

class CroRemindersProvider : RemindersProvider() {
    override fun getAuthority(): String = "com.garvelin.cro.RemindersProvider"
}
