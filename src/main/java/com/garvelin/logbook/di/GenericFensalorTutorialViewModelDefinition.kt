/*
 * Builds a GenericFensalorTutorialViewModel for Koin by resolving all six constructor arguments
 * from the calling scope, including a SavedStateHandle that the scope must be able to supply. Two
 * arguments are both CoroutineContext, so only the IO and Default qualifiers tell them apart.
 * Their order has to match the constructor, because nothing else keeps the two from being swapped.
 */
package com.garvelin.logbook.di

import androidx.lifecycle.SavedStateHandle
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.tutorial.repository.FensalorTutorialRepository
import com.garvelin.library.viewmodel.GenericFensalorTutorialViewModel
import com.garvelin.library.viewmodel.FensalorServerSyncRepository
import kotlin.coroutines.CoroutineContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object GenericFensalorTutorialViewModelDefinition : (Scope, ParametersHolder) -> GenericFensalorTutorialViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): GenericFensalorTutorialViewModel {
        return GenericFensalorTutorialViewModel(
            scope.get<DeviceManagerProtocol>(),
            scope.get<FensalorTutorialRepository>(),
            scope.get<SavedStateHandle>(),
            scope.get<FensalorServerSyncRepository>(),
            scope.get<CoroutineContext>(named(CoroutineDispatcherQualifier.IO)),
            scope.get<CoroutineContext>(named(CoroutineDispatcherQualifier.Default))
        )
    }
}
