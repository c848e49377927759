package com.garvelin.logbook.di

import androidx.lifecycle.SavedStateHandle
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.logbook.activity.ftue.WelcomeKitActivity
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KoinModulesTest {
    /** Every definition of the modules MyApplication starts Koin with, view models included, resolves. */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyDefinitionOfTheAppsModulesResolves() {
        // What the screens have when they ask: the manifest's event provider, a signed-in user, the
        // view model's saved state (the dose or device the intent names) and, for the welcome kit, its activity.
        AppPreferences.setGKUser(RuntimeEnvironment.getApplication(), GKUser())
        val params = parametersOf(Robolectric.buildActivity(WelcomeKitActivity::class.java).get(), 
            SavedStateHandle(mapOf("guid" to "dose-1", "sync_device_type" to SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT)))
        val koin = GlobalContext.get()
        val failures = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct().mapNotNull { def ->
            runCatching { koin.get<Any>(def.primaryType, def.qualifier) { params } }.exceptionOrNull()
                ?.let { "${def.primaryType.simpleName} ${def.qualifier ?: ""}: ${generateSequence(it) { e -> e.cause }.last()}" }
        }
        assertEquals("", failures.joinToString("\n"))
    }
}
