package flow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * A step of a flow: a screen, or a nested flow entered at its own entry step.
 */
interface FlowNode

/**
 * A screen step. A is the screen's class, which the relay after it receives.
 */
class ActivityNode<A : Activity> internal constructor(internal val launcher: Launcher) : FlowNode {
    internal var relay: ((Flow, Activity) -> String?)? = null
}

/**
 * A screen flow: steps marked with string tags. After a step's screen proceeds, the relay that
 * follows the step returns the tag of the next step, or null to stay. flowBundle is added to the
 * extras of every screen the flow launches.
 */
open class Flow(internal val flowContext: Context) : FlowNode {
    val flowBundle = Bundle()
    internal val nodes = HashMap<String, FlowNode>()
    internal val ends = HashSet<String>()
    private var origin: String? = null
    private var entryNodeProvider: EntryNodeProvider? = null

    /**
     * The flow enters at the tag the provider returns, or at tag when there is no provider.
     */
    fun setOrigin(tag: String, provider: EntryNodeProvider? = null) {
        origin = tag
        entryNodeProvider = provider
    }

    /**
     * Reaching tag ends the flow.
     */
    fun endsAt(tag: String) {
        ends.add(tag)
    }

    fun <N : FlowNode> marks(tag: String, node: N): N {
        nodes[tag] = node
        return node
    }

    @JvmName("marksTag")
    fun <N : FlowNode> String.marks(node: N): N = marks(this, node)

    fun <A : Activity> followedBy(node: ActivityNode<A>, relay: (Flow, A) -> String?) {
        @Suppress("UNCHECKED_CAST")
        node.relay = relay as (Flow, Activity) -> String?
    }

    fun followedBy(node: ActivityNode<*>, next: String) {
        node.relay = { _, _ -> next }
    }

    @JvmName("followedByRelay")
    fun <A : Activity> ActivityNode<A>.followedBy(relay: (Flow, A) -> String?) = followedBy(this, relay)

    @JvmName("followedByTag")
    fun ActivityNode<*>.followedBy(next: String) = followedBy(this, next)

    /**
     * A screen step that launches locus; block sets its extras and flags.
     */
    fun <A : Activity> post(locus: Class<A>, block: PostLauncher.Builder.() -> Unit = {}): ActivityNode<A> =
        ActivityNode(PostLauncher.Builder(flowContext, locus).apply(block).build())

    /**
     * Adds bundle to the extras of the steps that follow.
     */
    fun putExtras(bundle: Bundle?) {
        bundle?.let { flowBundle.putAll(it) }
    }

    fun finishWithResult(resultCode: Int, data: Intent?): String? = FlowCoordinator.finish(resultCode, data)

    fun terminate(resultCode: Int = Activity.RESULT_CANCELED, data: Intent? = null): String? =
        FlowCoordinator.terminate(resultCode, data)

    internal fun entryTag(context: Context): String? =
        entryNodeProvider.let { if (it != null) it.getEntryNode(context, this, flowBundle) else origin }
}

fun flow(context: Context, block: Flow.() -> Unit): Flow = Flow(context).apply(block)

@JvmName("flowOf")
fun Context.flow(block: Flow.() -> Unit): Flow = flow(this, block)
