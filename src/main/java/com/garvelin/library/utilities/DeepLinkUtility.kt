/*
 * Turns deep links into intents for a receiving class. A link can come from an INTERNAL_DEEPLINK
 * extra, from an intent's data Uri or from a URL string. Each entry point splits it into a path
 * and query parameters and replaces a missing or failing path with /home. The four-argument
 * getDeepLinkIntent then adds the "deepLink" flag, "deeplinkPath" and any extras for that path.
 * internalDeepLink goes the other way: it starts the receiving class with the link stored under
 * INTERNAL_DEEPLINK, which getPathAndQueries(Intent) reads back. Validation looks paths up in
 * DEEPURL_SET.
 */
package com.garvelin.library.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.garvelin.data.models.QueryParameter
import com.garvelin.library.models.AddEvent
import com.garvelin.syncdevicetypes.SyncDeviceType
import java.util.regex.Pattern

/**
 * Utility that validates deep links and builds the intents that open them
 */
object DeepLinkUtility {

    const val DEEPLINK_HISTORY         = "/history"
    const val DEEPLINK_OVERLAY         = "/overlay/1w"
    const val DEEPLINK_ADD_EVENT       = "/addevent"
    const val DEEPLINK_QUICKADD        = "/quickadd"
    const val DEEPLINK_ORDER_HARDWARE  = "/ordersynchardware"
    const val DEEPLINK_SYNC            = "/sync"
    const val DEEPLINK_PROFILE         = "/profile"
    const val DEEPLINK_LEARN           = "/learn"

    const val DEEPURL_HOME             = "/home"
    const val DEEPURL_HISTORY          = "/history"
    const val DEEPURL_DAYVIEW          = "/dayview"
    const val DEEPURL_WEEKVIEW         = "/weeklytrends"
    const val DEEPURL_STATS            = "/stats"
    const val DEEPURL_REMINDERS        = "/reminder"
    const val DEEPURL_SETTINGS         = "/settings"
    const val DEEPURL_SHARE            = "/share"
    const val DEEPURL_HYPO             = "/hypo"
    const val DEEPURL_ACTIVATION       = "/activation"
    const val DEEPURL_QUICKADD         = "/quickadd"
    const val DEEPURL_PROFILE          = "/profile"
    const val DEEPURL_TRENDS           = "/trends"
    const val DEEPURL_OVERLAY          = "/overlay"
    const val DEEPURL_GRAPHS           = "/graphs"
    const val DEEPURL_LOGBOOK          = "/logbook"
    const val DEEPURL_ADD_EVENT        = "/addevent"
    const val DEEPURL_ORDER_SYNC_HARDWARE   = "/ordersynchardware"
    const val DEEPURL_SYNC             = "/sync"
    const val DEEPURL_TUTORIAL         = "/tutorial"
    const val DEEPURL_GOAL_FOOD_START  = "/goal_food_start"
    const val DEEPURL_DATA_SHARING     = "/datasharing"
    const val DEEPURL_COMMUNICATIONS   = "/communications"

    /**
     * Fragments spliced into the patterns in isValidDeeplink: DATE_REGEX needs digit groups of
     * two, two and four joined by hyphens, and DATA_SHARING_PARAMS_REGEX needs any text with at
     * least one non-whitespace character.
     */
    const val VIEW_REGEX                = "(0|1)"
    const val DURATION_REGEX            = "(1w|2w|30d|60d|90d)"
    const val TRENDS_OVERLAY_REGEX      = "(w|2w|m|3m)"
    const val TRENDS_OVERLAY_DEFAULT    = "w"
    const val NOVO_TRENDS_GRAPHS_REGEX          = "(1w|2w|m)"
    const val DATE_REGEX                        = "\\d\\d-\\d\\d-\\d\\d\\d\\d"
    const val DATA_SHARING_PARAMS_REGEX         = ".*\\S.*"
    /**
     * Extra key written by internalDeepLink and read first by getPathAndQueries(Intent).
     */
    const val  INTERNAL_DEEPLINK               = "internalDeepLink"

    /**
     * Query parameter read only by the tutorial branch of the routing method.
     */
    const val DEEPURL_QUERY_PARAM_DEVICE_ID    = "deviceId"

    @JvmStatic
    fun <T> getDeepLinkIntent(ctx: Context, intent: Intent, receivingClass: Class<T>): Intent {
        // A null result means the intent has neither the internal extra nor a data path; the pair
        // of null and an empty list lets the path fall back to /home below.
        val (pathPart, queryParameterEntries) = getPathAndQueries(intent) ?: (null to emptyList())
        var targetDeepLink = pathPart ?: DEEPURL_HOME

        if (!isValidDeeplink(targetDeepLink)) {
            targetDeepLink = DEEPURL_HOME
        }

        return getDeepLinkIntent(ctx, targetDeepLink, queryParameterEntries, receivingClass)
    }

    @JvmStatic
    fun getPathAndQueries(intent: Intent?): Pair<String, List<QueryParameter>>? {
        //From an app intent
        if (intent?.extras?.getString(INTERNAL_DEEPLINK) != null) {
            // The internal extra wins over the intent's data when both are present.
            return getPathAndQueries(intent!!.extras!!.getString(INTERNAL_DEEPLINK)!!)
        }

        //From external url intent
        if (intent?.data != null && intent.data!!.path != null) {
            return getPathAndQueries(intent.data!!)
        }

        return null
    }

    @JvmStatic
    fun <T> internalDeepLink(context: Context, deeplink : String?, receivingClass: Class<T>) {
        val intent = Intent(context, receivingClass)
        val extras = Bundle()
        extras.putString(INTERNAL_DEEPLINK, deeplink)
        intent.putExtras(extras)

        // If sender is not an activity needs to add Intent.FLAG_ACTIVITY_NEW_TASK flag to the intent
        if (context !is Activity) {
            // Assigning flags replaces any set before; the intent is fresh here, so the result is
            // just NEW_TASK, which startActivity needs outside an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        context.startActivity(intent)
    }

    private fun isValidDeeplink(deepLink: String): Boolean {
        var isValid = false

        // A leading slash is required: "/stats/30d/1" splits into "", "stats", "30d", "1" (size 4,
        // accepted), while "home" gives one token and fails, and more than three segments also
        // fail.
        val pathTokens = deepLink.split("/")
        if ((pathTokens.size >= 2) && (pathTokens.size < 5)) {
            val urlPath = "/" + pathTokens[1]
            // Check if path is valid
            if (DEEPURL_SET.contains(urlPath)) {
                var pattern : Pattern? = null
                // Day view, weekly trends and stats links must be well formed,
                // e.g. weekly trends comes with a date: /weeklytrends/DD-MM-YYYY
                if (deepLink.startsWith(DEEPURL_DAYVIEW)) {
                    // matches() needs the whole link, so "/dayview" alone or "/dayview/" followed
                    // by a date passes, but a trailing segment after the date does not.
                    pattern = Pattern.compile("$DEEPURL_DAYVIEW(/$DATE_REGEX)?")
                }
                else if (deepLink.startsWith(DEEPURL_WEEKVIEW)) {
                    pattern = Pattern.compile("$DEEPURL_WEEKVIEW/$DATE_REGEX")
                }
                else if (deepLink.startsWith(DEEPURL_STATS)) {
                    // Both the duration and the view are required, e.g. "/stats/30d/1" passes and
                    // "/stats/30d" fails.
                    pattern = Pattern.compile("$DEEPURL_STATS/$DURATION_REGEX/$VIEW_REGEX")
                }
                else if (deepLink.startsWith(DEEPURL_TRENDS) || deepLink.startsWith(DEEPURL_OVERLAY) || deepLink.startsWith(DEEPURL_GRAPHS)) {
                    // The bare-path alternatives match any link that starts with that path, so
                    // every link reaching this branch returns true whatever its time frame.
                    return ("$DEEPURL_TRENDS/$TRENDS_OVERLAY_REGEX".toRegex().containsMatchIn(deepLink)
                            || "$DEEPURL_OVERLAY/$TRENDS_OVERLAY_REGEX".toRegex().containsMatchIn(deepLink)
                            || "$DEEPURL_GRAPHS/$TRENDS_OVERLAY_REGEX".toRegex().containsMatchIn(deepLink)
                            || "$DEEPURL_GRAPHS".toRegex().containsMatchIn(deepLink)
                            || "$DEEPURL_TRENDS".toRegex().containsMatchIn(deepLink)
                            || "$DEEPURL_OVERLAY".toRegex().containsMatchIn(deepLink)
                            )
                }
                else if (deepLink.startsWith(DEEPURL_LOGBOOK)) {
                    // containsMatchIn only needs a date after "/logbook/"; text after the date is
                    // allowed, and a bare "/logbook" fails.
                    return "$DEEPURL_LOGBOOK/$DATE_REGEX".toRegex().containsMatchIn(deepLink)
                }
                else if (deepLink.startsWith(DEEPURL_DATA_SHARING)) {
                    // The second alternative matches the bare path, so any link starting with
                    // "/datasharing" passes.
                    return "$DEEPURL_DATA_SHARING/$DATA_SHARING_PARAMS_REGEX".toRegex().containsMatchIn(deepLink)
                            || "$DEEPURL_DATA_SHARING".toRegex().containsMatchIn(deepLink)
                }
                else if (deepLink.startsWith(DEEPURL_COMMUNICATIONS)) {
                    return "$DEEPURL_COMMUNICATIONS".toRegex().containsMatchIn(deepLink)
                }
                // Paths in the set with no pattern, such as "/home" or "/settings", pass with up
                // to three segments of any content.
                if (pattern != null) {
                    isValid = pattern.matcher(deepLink).matches()
                }
                else {
                    isValid = true
                }
            }
        }
        return isValid
    }

    @JvmStatic
    fun trimExternalDeepLink(url: String): String {
        // Strips the app's scheme-and-host prefix so only the path remains, e.g. "/sync/fitness";
        // strings without that prefix come back unchanged.
        return url.removePrefix("gkdl://deeplink")
    }

    @JvmStatic
    fun <T> getDeepLinkIntent(ctx: Context, url: String, receivingClass: Class<T>): Intent {
        val (pathPart, queryParameterEntries)  = getPathAndQueries(url)

        // A blank path, as from a URL holding only the prefix, goes to /home just like a missing
        // one.
        var targetDeepLink = if ((pathPart == null) || (pathPart.isBlank())) {
            DEEPURL_HOME
        }
        else {
            pathPart
        }

        if (!isValidDeeplink(targetDeepLink)) {
            targetDeepLink = DEEPURL_HOME
        }

        return getDeepLinkIntent(ctx, targetDeepLink, queryParameterEntries, receivingClass)
    }

    /**
     * Expects a path that has already passed isValidDeeplink; a path without any "/" makes
     * pathTokens[1] throw. Valid paths with no branch below (dayview, weeklytrends, stats,
     * settings, hypo) get only the "deepLink" extra, with no "deeplinkPath" and no flags.
     */
    @JvmStatic
    fun <T> getDeepLinkIntent(
        ctx                      : Context,
        path                     : String,
        queries                  : List<QueryParameter>,
        receivingClass           : Class<T>
    ): Intent {
        var deeplinkIntent = Intent(ctx, receivingClass).apply {
            putExtra("deepLink", true)
        }

        val pathTokens = path.split("/")
        when (val urlPath = "/" + pathTokens[1]) {
            DEEPURL_ACTIVATION,
            DEEPURL_HOME,
            DEEPURL_REMINDERS,
            DEEPURL_ORDER_SYNC_HARDWARE,
            DEEPURL_HISTORY,
            DEEPURL_SHARE,
            DEEPURL_PROFILE,
            DEEPURL_COMMUNICATIONS,
            DEEPURL_GOAL_FOOD_START -> {
                deeplinkIntent.apply {
                    putExtra("deeplinkPath", urlPath)
                    // NEW_TASK with CLEAR_TASK starts the receiver in a fresh task, clearing any
                    // activities already in that task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
            DEEPURL_QUICKADD,
            DEEPURL_ADD_EVENT -> {
                deeplinkIntent.apply {
                    putExtra("deeplinkPath", urlPath)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // The optional third segment becomes the quick-add type through
                    // AddEvent.Type.from; without it no extra is added.
                    pathTokens.getOrNull(2)?.let {
                        putExtra("quickAddType", AddEvent.Type.from(it))
                    }
                }
            }
            DEEPURL_TRENDS,
            DEEPURL_OVERLAY,
            DEEPURL_GRAPHS -> {
                deeplinkIntent.apply {
                    putExtra("deeplinkPath", urlPath)
                    // "/graphs" gives timeFrame "w", "/trends/3m" gives "3m".
                    val timeFrame = pathTokens.getOrNull(2) ?: TRENDS_OVERLAY_DEFAULT
                    putExtra("timeFrame", timeFrame)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
            DEEPURL_LOGBOOK -> {
                deeplinkIntent.apply {
                    putExtra("deeplinkPath", urlPath)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // Index 2 exists for validated logbook links, since validation requires a date
                    // after "/logbook/"; a bare "/logbook" passed straight in would throw here.
                    putExtra("date", pathTokens[2])
                }
            }
            DEEPURL_SYNC -> {
                deeplinkIntent.apply {
                    putExtra("deeplinkPath", urlPath)
                    pathTokens.getOrNull(2)?.let {
                        // "/sync/fitness" becomes "fitness_and_health"; any other segment is
                        // passed through as it is, and with no segment the extra is left out.
                        val syncType = SYNC_TYPE_TO_LOCAL[it] ?: it
                        putExtra("sync_type", syncType)
                    }
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
            DEEPURL_DATA_SHARING -> {
                deeplinkIntent.apply {
                    putExtra("deeplinkPath", urlPath)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // With no third segment the extra is stored as a null String.
                    putExtra("data_sharing", pathTokens.getOrNull(2))
                }
            }
            DEEPURL_TUTORIAL -> {
                deeplinkIntent.apply {
                    putExtra("deeplinkPath", urlPath)
                    // Only the first deviceId parameter counts; without one no device type extra
                    // is added.
                    queries.firstOrNull { it.name == DEEPURL_QUERY_PARAM_DEVICE_ID }?.let{ queryParameterEntry ->
                        putExtra("sync_device_type", SyncDeviceType.fromString(queryParameterEntry.value))
                    }
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
        }

        return deeplinkIntent
    }

    @JvmStatic
    fun getPathAndQueries(uri: Uri): Pair<String, List<QueryParameter>> {
        // clearQuery drops the query, so the path part is the full remaining URI string. A URI
        // with another scheme keeps that scheme, so its token[1] is empty and validation sends it
        // to /home.
        return Pair(
                trimExternalDeepLink(uri
                                            .buildUpon()
                                            .clearQuery()
                                            .toString()
                ),
                QueryParameter.extractFromUri(uri)
        )
    }

    @JvmStatic
    fun getPathAndQueries(url: String) = getPathAndQueries(Uri.parse(url))

    val DEEPURL_ARRAY = arrayOf(
        DEEPURL_HOME, DEEPURL_HISTORY, DEEPURL_DAYVIEW, DEEPURL_WEEKVIEW, DEEPURL_STATS, DEEPURL_REMINDERS, DEEPURL_SETTINGS, DEEPURL_SHARE, DEEPURL_HYPO,
        DEEPURL_ACTIVATION, DEEPURL_QUICKADD, DEEPURL_PROFILE, DEEPURL_TRENDS, DEEPURL_OVERLAY, DEEPURL_GRAPHS,
        DEEPURL_LOGBOOK, DEEPURL_ADD_EVENT, DEEPURL_ORDER_SYNC_HARDWARE, DEEPURL_SYNC, DEEPURL_TUTORIAL, DEEPURL_GOAL_FOOD_START, DEEPURL_DATA_SHARING, DEEPURL_COMMUNICATIONS
    )

    /**
     * Lookup set for isValidDeeplink, holding every DEEPURL_ path constant.
     */
    val DEEPURL_SET: Set<String> = HashSet<String>(DEEPURL_ARRAY.asList())

    /**
     * Maps a sync segment from a link to the value put in "sync_type"; unmapped segments are used
     * unchanged.
     */
    val SYNC_TYPE_TO_LOCAL: Map<String, String> = mapOf(
        "fitness" to "fitness_and_health"
    )
}
