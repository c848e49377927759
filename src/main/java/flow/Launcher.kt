package flow

import android.content.Context
import android.os.Bundle
import java.io.Serializable

/**
 * Starts one flow step. requestCode -1 means no result is requested.
 */
interface Launcher {
    fun launch(ctx: Context, extras: Bundle?, flags: Int, requestCode: Int)
}

/**
 * Produces an extra's value when the step is launched.
 */
interface ValueProducer {
    fun get(): Serializable?
}
