package flow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import java.lang.ref.WeakReference
import net.belnozo.easyflows.FlowException

/**
 * The flow coordinator: runs one flow at a time, launching the step each relay names and keeping
 * the screens launched as its steps so that finishing the flow closes them and returns its result.
 */
object FlowCoordinator {
    const val TAG_EXTRA = "flow_intent_activity_tag"
    private const val LOG_TAG = "Flow"

    private class Session(val context: Context, root: Flow) {
        /** The running flow first, then the nested flows entered from it. */
        val flows = arrayListOf(root)
        val screens = ArrayList<WeakReference<Activity>>()
        var currentTag: String? = null
    }

    private var session: Session? = null
    private var mapper: ActivityTagMapper? = null

    fun setMapper(mapper: ActivityTagMapper) {
        this.mapper = mapper
    }

    fun currentFlow(): Flow? = session?.flows?.last()

    /**
     * The latest screen of the running flow, else the context it was started from.
     */
    fun currentContext(): Context? = session?.let { s ->
        s.screens.lastOrNull { it.get()?.isFinishing == false }?.get() ?: s.context
    }

    /**
     * The running flow's bundle.
     */
    val bundle: Bundle?
        get() = currentFlow()?.flowBundle

    @JvmOverloads
    fun start(flow: Flow, context: Context, bundle: Bundle? = null) = begin(flow, context, bundle, -1)

    @JvmOverloads
    fun startForResult(flow: Flow, activity: Activity, requestCode: Int, bundle: Bundle? = null) =
        begin(flow, activity, bundle, requestCode)

    private fun begin(flow: Flow, context: Context, bundle: Bundle?, requestCode: Int) {
        bundle?.let { flow.flowBundle.putAll(it) }
        session = Session(context, flow)
        enter(flow, context, requestCode)
    }

    /**
     * Runs the relay after activity's step and launches the step it names. Without a running flow
     * (a screen opened on its own) nothing happens.
     */
    fun proceed(activity: Activity) {
        val s = session ?: run {
            Log.w(LOG_TAG, "No flow is running; $activity stays")
            return
        }
        val tag = activity.intent?.getStringExtra(TAG_EXTRA)
            ?: mapper?.tagForActivity(activity)
            ?: s.currentTag
            ?: throw FlowException("No step for $activity")
        val flow = s.flows.lastOrNull { it.nodes[tag] is ActivityNode<*> }
            ?: throw FlowException("Step $tag is not part of the running flow")
        val next = (flow.nodes[tag] as ActivityNode<*>).relay?.invoke(flow, activity) ?: return
        if (session === s) navigate(next, activity, -1)
    }

    /**
     * Ends the flow: its first screen returns the result, and all its screens are closed.
     */
    @JvmOverloads
    fun finish(resultCode: Int = Activity.RESULT_OK, data: Intent? = null): String? = end(resultCode, data)

    @JvmOverloads
    fun terminate(resultCode: Int = Activity.RESULT_CANCELED, data: Intent? = null): String? = end(resultCode, data)

    private fun end(resultCode: Int, data: Intent?): String? {
        val s = session ?: return null
        session = null
        val screens = s.screens.mapNotNull { it.get() }
        screens.firstOrNull()?.setResult(resultCode, data)
        screens.asReversed().forEach { it.finish() }
        return null
    }

    fun onActivityStarted(tag: String) {
        session?.currentTag = tag
    }

    /**
     * Called by every screen: one launched as a step of the running flow joins it.
     */
    fun onActivityCreated(activity: Activity) {
        val s = session ?: return
        val tag = activity.intent?.getStringExtra(TAG_EXTRA) ?: return
        if (s.flows.any { tag in it.nodes }) {
            s.screens.add(WeakReference(activity))
            s.currentTag = tag
        }
    }

    fun onActivityDestroyed(activity: Activity) {
        session?.screens?.removeAll { it.get() == null || it.get() === activity }
    }

    fun report() {
        Log.w(LOG_TAG, "Flow step ${session?.currentTag} left without its input")
    }

    fun logDidNotShowWelcomeKit() {
        Log.i(LOG_TAG, "Welcome kit not shown")
    }

    private fun enter(flow: Flow, from: Context, requestCode: Int) {
        val tag = flow.entryTag(from) ?: return
        navigate(tag, from, requestCode)
    }

    private fun navigate(tag: String, from: Context, requestCode: Int) {
        val s = session ?: return
        val level = s.flows.indexOfLast { tag in it.nodes }
        if (level < 0) throw FlowException("Unknown step: $tag")
        while (s.flows.size > level + 1) s.flows.removeAt(s.flows.size - 1)
        val flow = s.flows[level]
        when (val node = flow.nodes.getValue(tag)) {
            is Flow -> {
                node.flowBundle.putAll(flow.flowBundle)
                s.flows.add(node)
                enter(node, from, requestCode)
            }
            is ActivityNode<*> -> {
                s.currentTag = tag
                val extras = Bundle(flow.flowBundle)
                extras.putString(TAG_EXTRA, tag)
                // A step with no relay after it, or one the flow ends at, closes the session.
                if (node.relay == null || tag in flow.ends) session = null
                val flags = if (from is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
                node.launcher.launch(from, extras, flags, requestCode)
            }
        }
    }
}
