/*
 * Builds a GetCompatiblePenListTaskRunner with the IO-qualified CoroutineContext and a Retrofit.
 * The Retrofit comes from calling RetrofitUtil.createRetrofit right here, not from a Koin lookup
 * like the one DetailedFoodApiDefinition or CloudConnectionsApiDefinition performs.
 */
package com.garvelin.logbook.di

import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.GetCompatiblePenListTaskRunner
import com.garvelin.networking.retrofit2.RetrofitUtil
import kotlin.coroutines.CoroutineContext
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal val GetCompatiblePenListTaskRunnerDefinition: Scope.(ParametersHolder) -> GetCompatiblePenListTaskRunner = {
    GetCompatiblePenListTaskRunner(
        RetrofitUtil.createRetrofit(androidContext()),
        get<CoroutineContext>(named(CoroutineDispatcherQualifier.IO))
    )
}
