package com.garvelin.logbook.di

import com.garvelin.library.tutorial.repository.TutorialRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

/**
 * Defines the [TutorialRepository] instance.
 */
internal val TutorialRepositoryDefinition: Definition<TutorialRepository> = {
    TutorialRepository(
        context = androidContext(),
        ioContext = get(named(CoroutineDispatcherQualifier.IO)),
    )
}
