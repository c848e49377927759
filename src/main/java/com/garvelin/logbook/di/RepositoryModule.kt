/*
 * Registers two repositories as Koin singletons, each also bound to a second type so either lookup
 * returns one shared instance.
 */
package com.garvelin.logbook.di

import com.garvelin.library.tutorial.repository.FensalorTutorialRepository
import com.garvelin.library.ui.PenInsulinDoseRepository
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Provides repositories.
 */
internal val repositoryModule: Module = module {

    // Also resolvable as FensalorTutorialRepository, sharing this one singleton instance.
    single(definition = TutorialRepositoryDefinition) bind FensalorTutorialRepository::class

    // Lookups of PenInsulinDoseRepository also receive this same instance.
    single(definition = PenInsulinDoseRepositoryImplDefinition) bind PenInsulinDoseRepository::class
}
