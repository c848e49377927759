package flow

import android.content.Context
import android.os.Bundle

/**
 * Picks the tag a flow enters at, each time the flow is entered.
 */
fun interface EntryNodeProvider {
    fun getEntryNode(context: Context, flow: Flow, bundle: Bundle?): String?
}
