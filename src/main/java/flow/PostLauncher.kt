/*
 * Builds an Intent for a fixed target activity, fills its extras from several sources at launch
 * time, and starts it from either the caller's context or the context FlowCoordinator reports. The
 * Builder mutates one PostLauncher instance and build() hands back that same instance, so builder
 * calls made after build() still change the launcher. When the launch counts as part of the flow,
 * FlowCoordinator.onActivityStarted is told the tag carried in the intent once the activity is
 * started.
 */
package flow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

/**
 * Launches locus with extras merged at launch time. Later sources overwrite earlier keys: caller
 * activity extras, then call-site extras, then builder extras, then produced extras, then
 * producers. The step's own tag (from the call-site extras) wins over a tag copied into them.
 */
class PostLauncher private constructor(private val context: Context, private val locus: Class<*>) : Launcher {
    /**
     * Builder-set extras in one Bundle, reused by every launch of this launcher.
     */
    private val extras = Bundle()
    /**
     * ORed with the per-call flags, so builder flags cannot be switched off by a caller.
     */
    private var flags = 0
    private var extrasProducer: ((Context) -> Bundle)? = null
    /**
     * Created on the first putProducer call; each producer is re-evaluated on every launch, so
     * values reflect state at launch time.
     */
    private var producers: MutableMap<String, ValueProducer>? = null
    private var condition: ValueProducer? = null
    private var bypassCondition: Boolean = false
    private var forwardActivityExtras: Boolean = false

    /**
     * A requestCode of -1 means a plain start; any other value requires an Activity to start for
     * result.
     */
    override fun launch(ctx: Context, extras: Bundle?, flags: Int, requestCode: Int) {
        // The intent targets the construction-time context, not ctx, even though ctx decides which
        // extras are gathered.
        val intent = Intent(context, this.locus)
        intent.addFlags(flags or this.flags)
        if (forwardActivityExtras && ctx is Activity) {
            // Copies only the caller activity's intent extras, and only when ctx is an Activity.
            intent.putExtras(ctx.intent)
        }
        if (extras != null) {
            intent.putExtras(extras)
        }
        intent.putExtras(this.extras)
        val extrasProducer = this.extrasProducer
        when {
            // Produced extras are added when ctx is an Activity (the screen the step follows).
            extrasProducer != null && ctx is Activity -> intent.putExtras(extrasProducer(ctx))
            else -> Unit
        }
        producers?.let {
            for ((key, value) in it) {
                // A producer returning null or a non-Serializable value throws at this cast.
                intent.putExtra(key, value.get() as Serializable)
            }
        }
        // Re-putting the tag after builder extras and producers keeps any of them from replacing
        // it.
        extras?.getString(FlowCoordinator.TAG_EXTRA)?.let { intent.putExtra(FlowCoordinator.TAG_EXTRA, it) }

        // When launched through the flow, start from the flow's current context if it has one
        val launchFromFlow = bypassCondition || condition?.get() == true
        val launchContext =
            if (launchFromFlow)
                // Falls back to ctx when the coordinator has no current context.
                FlowCoordinator.currentContext() ?: ctx
            else
                ctx
        if (requestCode != -1) {
            // Checked against launchContext, so an Activity ctx still fails here if the
            // coordinator supplies a non-Activity context.
            if (launchContext is Activity) {
                launchContext.startActivityForResult(intent, requestCode)
            } else {
                throw IllegalArgumentException("Trying to start activity for result from a non-activity context!")
            }
        } else {
            launchContext.startActivity(intent)
        }

        if (launchFromFlow) {
            // Requires a tag extra on the intent from any source; without one this throws after
            // the activity has already been started.
            val activityStartTag = intent.getStringExtra(FlowCoordinator.TAG_EXTRA)!!
            FlowCoordinator.onActivityStarted(activityStartTag)
        }
    }

    override fun toString(): String {
        return "Post locus: " + locus.canonicalName
    }

    class Builder(context: Context, locus: Class<*>) {
        private val launcher: PostLauncher = PostLauncher(context, locus)

        fun addFlags(flags: Int): Builder {
            launcher.flags = launcher.flags or flags
            return this
        }

        fun build(): PostLauncher {
            return launcher
        }

        /**
         * NEW_TASK plus CLEAR_TASK starts the target as the root of a fresh task.
         */
        fun asNewTask(): Builder {
            return addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }

        fun forwardActivityExtras(): Builder {
            launcher.forwardActivityExtras = true
            return this
        }

        fun putLazySerializable(name: String, valueProducer: () -> Any?): Builder {
            return putProducer(name, ProducerAdapter(valueProducer))
        }

        fun putProducer(name: String, producer: ValueProducer): Builder {
            if (launcher.producers == null) {
                launcher.producers = HashMap()
            }
            launcher.producers!![name] = producer
            return this
        }

        fun putSerializable(name: String, value: Serializable): Builder {
            launcher.extras.putSerializable(name, value)
            return this
        }

        fun putString(name: String, value: String): Builder {
            launcher.extras.putString(name, value)
            return this
        }

        fun putParcelableArrayList(name: String, value: ArrayList<out Parcelable>): Builder {
            launcher.extras.putParcelableArrayList(name, value)
            return this
        }

        fun putBoolean(name: String, value: Boolean): Builder {
            launcher.extras.putBoolean(name, value)
            return this
        }

        fun ignoreCondition(): PostLauncher.Builder {
            launcher.bypassCondition = true
            return this
        }

        /**
         * Only one extras producer is kept; a later call replaces the earlier one.
         */
        fun withExtras(producer: (Context) -> Bundle): Builder {
            launcher.extrasProducer = producer
            return this
        }

        /**
         * Extras produced from the launching screen when it is a T (none when the step is entered
         * from another screen).
         */
        @JvmName("withExtrasFrom")
        inline fun <reified T : Context> withExtras(crossinline producer: (T) -> Bundle): Builder =
            withExtras { c: Context -> if (c is T) producer(c) else Bundle() }

        /**
         * Wraps a plain lambda as a ValueProducer; a null result fails the Serializable cast when
         * launch() calls get().
         */
        private class ProducerAdapter(private val valueProducer: () -> Any?) : ValueProducer {
            override fun get():Serializable {
                return valueProducer.invoke() as Serializable
            }
        }
    }
}
