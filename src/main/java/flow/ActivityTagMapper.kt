package flow

import android.app.Activity

/**
 * Names the flow step an activity stands for.
 */
interface ActivityTagMapper {
    fun tagForActivity(activity: Activity): String
}
