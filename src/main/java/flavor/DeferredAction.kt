package flavor

import android.os.Handler
import android.os.Looper

/**
 * Runs an action later on the main thread, after what is already queued there; deferNow queues it
 * ahead of that.
 */
object DeferredAction {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun post(action: () -> Unit) {
        handler.post(action)
    }

    @JvmStatic
    fun deferNow(action: () -> Unit) {
        handler.postAtFrontOfQueue(action)
    }

    @JvmStatic
    fun run(action: () -> Unit) = post(action)

    @JvmStatic
    fun execute(action: () -> Unit) = post(action)

    @JvmStatic
    fun schedule(action: () -> Unit) = post(action)

    @JvmStatic
    fun defer(action: () -> Unit) = post(action)

    @JvmStatic
    fun evaluate(action: () -> Unit) = post(action)

    @JvmStatic
    fun runPrimary(action: () -> Unit) = post(action)

    @JvmStatic
    fun runSecondary(action: () -> Unit) = post(action)
}

fun runDeferredAction(action: () -> Unit) = DeferredAction.post(action)
