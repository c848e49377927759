/*
 * Registers the networking layer with Koin: two Retrofit instances, server task and API wrappers,
 * and the compatible pen list pieces. All entries but one are factories, so each injection builds
 * a new object; only the pen list manager is a single shared instance. Many entries delegate to
 * Definition values, passing the current scope and injection parameters through unchanged. Entries
 * written with get() resolve their constructor argument from the same graph at injection time.
 */
package com.garvelin.logbook.di

import com.garvelin.library.servertasks.EversenseDisconnectApi
import com.garvelin.library.servertasks.GKGetCountriesTask
import com.garvelin.library.servertasks.IGlucoseDisconnectApi
import com.garvelin.library.servertasks.PostUploaderInstructionsEmailTask
import com.garvelin.library.servertasks.PostUploaderInstructionsEmailTaskApi
import com.garvelin.library.servertasks.user.PostProductOrderTask
import com.garvelin.library.servertasks.v3.AppConfigApi
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import com.garvelin.library.servertasks.v3.PartnerConsentsTask
import com.garvelin.library.servertasks.v3.PostPatientDetailsTask
import com.garvelin.library.servertasks.v3.PostPatientDetailsTaskApi
import com.garvelin.library.servertasks.v3.ResendDataSharingGuardianConsentTask
import com.garvelin.library.servertasks.v3.ResendGuardianEmail
import com.garvelin.localpersistence.CompatiblePenListManager
import com.garvelin.localpersistence.CompatiblePenListManagerImpl
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.networking.DetailedFoodApi
import com.garvelin.networking.GetCompatiblePenListTask
import com.garvelin.networking.GetCompatiblePenListTaskRunner
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import retrofit2.Retrofit

internal val networkModule = module {

    // Unqualified binding, so a plain get<Retrofit>() resolves to this one.
    factory<Retrofit> { RetrofitDefinition(this, it) }

    // The "foodRetrofit" qualifier keeps this second Retrofit from clashing with the default
    // binding; callers must ask for it by name.
    factory<Retrofit>(qualifier = named("foodRetrofit")) { FoodServerRetrofitDefinition(this, it) }

    factory<GKGetCountriesTask> { GKGetCountriesTaskDefinition(this, it) }

    factory { ResendGuardianEmail(get()) }

    factory { ResendDataSharingGuardianConsentTask(get()) }

    factory { PostProductOrderTask(get()) }

    // Bound to the interface type, so consumers request PostPatientDetailsTaskApi and receive this
    // task.
    factory<PostPatientDetailsTaskApi> { PostPatientDetailsTask(get()) }

    factory<PostUploaderInstructionsEmailTaskApi> { PostUploaderInstructionsEmailTask(get()) }

    factory<PartnerConsentsApi> { PartnerConsentsTask(get()) }

    factory<CloudConnectionsApi> { CloudConnectionsApiDefinition(this, it) }

    factory<AppConfigApi> { AppConfigApiDefinition(this, it) }

    factory<DetailedFoodApi> { DetailedFoodApiDefinition(this, it) }

    factory<EversenseDisconnectApi> { EversenseDisconnectApiDefinition(this, it) }
    factory<IGlucoseDisconnectApi> { IGlucoseDisconnectApiDefinition(this, it) }

    // Still a factory, so requests made through the bound GetCompatiblePenListTask type also get a
    // fresh runner each time.
    factory<GetCompatiblePenListTaskRunner> {
        GetCompatiblePenListTaskRunnerDefinition(this, it)
    } bind GetCompatiblePenListTask::class

    // Created once, and bind makes lookups by CompatiblePenListManager return that same shared
    // instance.
    single<CompatiblePenListManagerImpl> {
        CompatiblePenListManagerDefinition(this, it)
    } bind CompatiblePenListManager::class
}
