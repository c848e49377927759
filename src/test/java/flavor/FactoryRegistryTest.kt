package flavor

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

open class Greeter
class CroGreeter(val name: String) : Greeter()
class GarvelinGreeter(val name: String) : Greeter()

@RunWith(RobolectricTestRunner::class)
class FactoryRegistryTest {

    @Test
    fun theRegistryBuildsTheFlavourOfTheRunningApp() {
        FactoryRegistry.register(object : ProcrastinatingObjectFactory2 {
            override var resolver: FlavorResolver? = null
            override fun create(type: Class<*>, vararg args: Any?): Any? = when (resolver!!.resolve()) {
                "CRO" -> CroGreeter(args[0] as String)
                "Garvelin" -> GarvelinGreeter(args[0] as String)
                else -> null
            }
        })
        var app = "CRO"
        FactoryRegistry.setAppNameProvider { app }
        assertEquals("ann", (FactoryRegistry.create(Greeter::class.java, "ann") as CroGreeter).name)
        // The app name is read on every call.
        app = "Garvelin"
        assertTrue(FlavorRegistry.of(Greeter::class.java, "bo") is GarvelinGreeter)
    }

    @Test
    fun deferredActionsRunAfterTheCurrentWorkInQueueOrder() {
        val ran = mutableListOf<String>()
        DeferredAction.post { ran.add("post") }
        runDeferredAction { ran.add("run") }
        DeferredAction.deferNow { ran.add("now") }
        ran.add("caller")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("caller", "now", "post", "run"), ran)
    }
}
