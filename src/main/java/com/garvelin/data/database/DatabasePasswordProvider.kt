/*
 * Contract for supplying the database password string for a given Context.
 */
package com.garvelin.data.database

import android.content.Context

interface DatabasePasswordProvider {
    fun getPassword(context: Context) : String
}
