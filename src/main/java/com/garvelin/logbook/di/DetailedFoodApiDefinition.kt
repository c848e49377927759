/*
 * Builds a DetailedFoodTask as DetailedFoodApi. It takes the Retrofit registered under the
 * "foodRetrofit" qualifier rather than the unqualified one, plus the scope's Context.
 */
package com.garvelin.logbook.di

import android.content.Context
import com.garvelin.networking.DetailedFoodApi
import com.garvelin.networking.DetailedFoodTask
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal val DetailedFoodApiDefinition: Scope.(ParametersHolder) -> DetailedFoodApi = {
    DetailedFoodTask(
        get<Retrofit>(named("foodRetrofit")),
        get<Context>()
    )
}
