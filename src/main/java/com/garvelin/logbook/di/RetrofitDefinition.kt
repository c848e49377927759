/*
 * Produces a Retrofit via RetrofitUtil.createRetrofit with Koin's Android context.
 * GetCompatiblePenListTaskRunnerDefinition calls that same function directly.
 */
package com.garvelin.logbook.di

import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.retrofit2.RetrofitUtil
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal val RetrofitDefinition: Scope.(ParametersHolder) -> Retrofit = {
    RetrofitUtil.createRetrofit(androidContext())
}
