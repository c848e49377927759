package com.fensalor.di

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.dsl.koinApplication

/**
 * KoinComponent for Fensalor, backed by a single Koin instance.
 *
 * [createKoin] must be called before [getKoin] is used; later calls
 * return the already created instance.
 */
interface FensalorKoinComponent : KoinComponent {
    override fun getKoin(): Koin {
        // Throws UninitializedPropertyAccessException if createKoin has not run yet.
        return Companion.koin
    }
    companion object {
        private lateinit var koin: Koin
        fun createKoin(context: Context): Koin {
            // Repeat calls ignore their context argument and return the first instance.
            if (::koin.isInitialized) return koin
            // An isolated instance rather than the global one, so it does not clash with the host
            // app's Koin.
            koin = koinApplication {
                androidContext(context.applicationContext)
                modules(fensalorKoinModules)
            }.koin
            return koin
        }
    }
}

val fensalorKoinModules = listOf(fensalorModules, serializationModule, deviceModule, bluetoothModule, usbModule, nfcModule, dispatcherModule)
