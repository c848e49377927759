/*
 * Checks two things: that FactoryRegistry and FlavorRegistry build the subclass matching the app
 * name from the installed provider, and in what order DeferredAction callbacks run on the main
 * looper.
 */
package flavor

import android.os.Looper
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel_CRO
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel_Garvelin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FactoryRegistryTest {

    @Test
    fun theRegistryBuildsTheFlavourOfTheRunningApp() {
        val context = RuntimeEnvironment.getApplication()
        var app = "CRO"
        // The lambda captures the var app, so changing app later changes which flavour comes back.
        FactoryRegistry.setAppNameProvider { app }
        assertTrue(FactoryRegistry.create(FtueActivityViewModel::class.java, context) is FtueActivityViewModel_CRO)
        // The app name is read on every call.
        app = "Garvelin"
        // FlavorRegistry.of follows the same provider, and now gives the Garvelin subclass.
        assertTrue(FlavorRegistry.of(FtueActivityViewModel::class.java, context) is FtueActivityViewModel_Garvelin)
    }

    @Test
    fun deferredActionsRunAfterTheCurrentWorkInQueueOrder() {
        val ran = mutableListOf<String>()
        DeferredAction.post { ran.add("post") }
        runDeferredAction { ran.add("run") }
        DeferredAction.deferNow { ran.add("now") }
        ran.add("caller")
        // Nothing has run before the looper is idled, so "caller" is first in the list.
        shadowOf(Looper.getMainLooper()).idle()
        // deferNow was queued last but runs before the other two, which keep the order they were
        // queued in.
        assertEquals(listOf("caller", "now", "post", "run"), ran)
    }
}
