/*
 * Runs LiveLayout and LiveLayoutGroup against in-memory data sources, with Robolectric's main
 * looper carrying the results to the views. The layout helper binds a content TextView and an
 * error TextView. Data goes into the content's text and a failure's message goes into the error's
 * text. awaitText pumps the looper until a view shows text. The tests check that cached data skips
 * the fetch, that a failure hides the content view, and that a group shows its newest refresh even
 * when an older one answers later.
 */
package com.garvelin.ui.live

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveLayoutTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The owner is kept in RESUMED, so refreshes run against an active lifecycle.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * In the returned array, index 0 is the content view and index 1 is the error view.
     */
    private fun layout(source: LiveDataSource<String, Int>): Pair<LiveLayout<String, Int>, Array<TextView>> {
        val content = TextView(context)
        val error = TextView(context)
        val layout = context.liveLayout<String, Int, View, TextView, TextView> {
            content(content)
            error(error)
            onChange { view, data -> view.text = data }
            onError { view, t -> view.text = t.message }
        }
        layout.dataSource = source
        return layout to arrayOf(content, error)
    }

    /**
     * Polls for up to 5 seconds, idling the main looper every 10 ms so that posted results reach
     * the view. If nothing arrives, it returns the empty text.
     */
    private fun awaitText(view: TextView): String {
        val end = System.currentTimeMillis() + 5000
        while (view.text.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return view.text.toString()
    }

    @Test
    fun cachedDataIsRenderedWithoutFetchingAndAFailureShowsTheErrorView() {
        // The fetch lambda throws through error("fetched"), so seeing "cached" proves the cached
        // value was shown without a fetch.
        val (cached, cachedViews) = layout(cachedLiveDataSource({ "cached" }) { error("fetched") })
        cached.refresh(owner, 1)
        assertEquals("cached", awaitText(cachedViews[0]))
        assertEquals(View.GONE, cachedViews[1].visibility)

        // params[0] is the 7 passed to refresh, so the failure message reads "no data for 7".
        val (failing, failingViews) = layout(liveDataSource { params -> LiveResult.Failure(IllegalStateException("no data for ${params[0]}")) })
        failing.refresh(owner, 7)
        assertEquals("no data for 7", awaitText(failingViews[1]))
        assertEquals(View.GONE, failingViews[0].visibility)
    }

    @Test
    fun aGroupShowsTheLatestRefreshWhenAnEarlierOneAnswersLater() {
        // Only the request for 1 is delayed by 300 ms, so the answer for 2 arrives first and the
        // answer for 1 arrives after it.
        val slowFirst = liveDataSource<String, Int> { params -> if (params[0] == 1) delay(300); LiveResult.Success("data ${params[0]}") }
        val (layout, views) = layout(slowFirst)
        val group = LiveLayoutGroup<String, Int>().apply { dataSource = slowFirst; layouts.add(layout) }
        group.refresh(owner, 1)
        group.refresh(owner, 2)
        val end = System.currentTimeMillis() + 1000
        // The looper keeps running for a full second, well past the 300 ms delay, so the late
        // answer for 1 has landed before the check.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals("data 2", views[0].text.toString())
    }
}
