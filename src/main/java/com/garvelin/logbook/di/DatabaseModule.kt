package com.garvelin.logbook.di

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides the app database, the helper that [DatabaseHelper.getHelper] keeps for the process.
 */
val databaseModule: Module = module {
    single<GarvelinDatabaseHelper> { DatabaseHelper.getHelper(androidContext()) }
}
