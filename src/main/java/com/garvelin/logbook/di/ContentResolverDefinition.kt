/*
 * Koin definition that hands out the app-wide ContentResolver, taken from MyApplication's static
 * application reference whenever it runs.
 */
package com.garvelin.logbook.di

import android.content.ContentResolver
import com.garvelin.logbook.application.MyApplication
import org.koin.core.definition.Definition

internal val ContentResolverDefinition: Definition<ContentResolver> = {
    MyApplication.application.contentResolver
}
