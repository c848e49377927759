/*
 * Produces a Retrofit by calling the createFoodServerRetrofit extension on RetrofitUtil with
 * Koin's Android context. That context must have been set when Koin started.
 */
package com.garvelin.logbook.di

import com.garvelin.library.utilities.createFoodServerRetrofit
import com.garvelin.networking.retrofit2.RetrofitUtil
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal val FoodServerRetrofitDefinition: Scope.(ParametersHolder) -> Retrofit = {
    RetrofitUtil.createFoodServerRetrofit(androidContext())
}
