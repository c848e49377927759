package flavor

import android.os.Handler
import android.os.Looper
import com.garvelin.logbook.application.MyApplication
import com.garvelin.util.GKConfig

/**
 * Runs an action later on the main thread, after what is already queued there; deferNow queues it
 * ahead of that. Per flavour (as the callers' blocks show: the cro logo, the drawer's cro items):
 * run, execute, schedule and runSecondary are the cro flavour's actions, runPrimary the main flavour's.
 */
object DeferredAction {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private val isCro get() = GKConfig.isCro(MyApplication.application)

    @JvmStatic
    fun post(action: () -> Unit) {
        handler.post(action)
    }

    @JvmStatic
    fun deferNow(action: () -> Unit) {
        handler.postAtFrontOfQueue(action)
    }

    @JvmStatic
    fun run(action: () -> Unit) { if (isCro) post(action) }

    @JvmStatic
    fun execute(action: () -> Unit) { if (isCro) post(action) }

    @JvmStatic
    fun schedule(action: () -> Unit) { if (isCro) post(action) }

    @JvmStatic
    fun defer(action: () -> Unit) = post(action)

    @JvmStatic
    fun evaluate(action: () -> Unit) = post(action)

    @JvmStatic
    fun runPrimary(action: () -> Unit) { if (!isCro) post(action) }

    @JvmStatic
    fun runSecondary(action: () -> Unit) { if (isCro) post(action) }
}

fun runDeferredAction(action: () -> Unit) = DeferredAction.post(action)
