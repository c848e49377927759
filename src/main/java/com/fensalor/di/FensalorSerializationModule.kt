package com.fensalor.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.koin.dsl.module

/**
 * Koin DI module for serialization dependencies.
 *
 * Provides [Gson] singleton configured with pretty printing enabled.
 *
 * @see fensalorKoinModules
 */
val serializationModule = module {
    // One shared Gson; its JSON output is indented across several lines.
    single<Gson> {
        GsonBuilder()
            .setPrettyPrinting()
            .create()
    }
}
