package com.garvelin.logbook.di

import com.garvelin.logbook.repository.PenInsulinDoseRepositoryImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

/**
 * Defines the [PenInsulinDoseRepositoryImpl] instance.
 */
internal val PenInsulinDoseRepositoryImplDefinition: Definition<PenInsulinDoseRepositoryImpl> = {
    PenInsulinDoseRepositoryImpl(
        context = androidContext(),
        databaseHelper = get(),
        ioDispatcher = get(named(CoroutineDispatcherQualifier.IO)),
        compatiblePenListManager = get(),
    )
}
