/*
 * Opens the tutorial help screen on its device-compatibility page and checks that the icon's jump
 * animations stop. The private fields mJumpUp and mJumpDown are read by reflection, and the icon
 * counts as jumping while its current animation is either one. Each check first brings the icon to
 * rest between jumps. It then calls animateOut or cleanUp and runs 1.5 s of looper time.
 */
package com.garvelin.library.tutorial.msb

import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.garvelin.library.R
import com.garvelin.library.activity.MsbTutorialHelpActivity
import com.garvelin.library.ui.NonLinearTutorialViewPager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageDeviceCompatibilityTest {
    /**
     * The shadow's idle and idleFor run queued and delayed main-thread work on the emulated clock,
     * so animation delays pass without real waiting.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /** The compatibility help page's icon jumps until the page animates out or is cleaned up, also when that comes while it rests between jumps. */
    @Test
    fun theIconStopsJumpingOnceThePageAnimatesOutOrIsCleanedUp() {
        val help = Robolectric.buildActivity(MsbTutorialHelpActivity::class.java).setup().get()
        val pager = help.findViewById<ViewPager>(R.id.viewPager)
        // After selecting item 6 and idling, the pager has attached that page. The single() on the
        // next numbered line fails if no child, or more than one, is a PageDeviceCompatibility.
        pager.currentItem = 6
        looper.idle()
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<PageDeviceCompatibility>().single()
        page.setViewPager(NonLinearTutorialViewPager(help))
        val icon = page.findViewById<ImageView>(R.id.imgIcon)
        // Reads a private field by name through reflection, so renaming either field in
        // PageDeviceCompatibility makes getDeclaredField throw.
        fun jump(name: String) = PageDeviceCompatibility::class.java.getDeclaredField(name).apply { isAccessible = true }.get(page) as Animation
        val jumpUp = jump("mJumpUp")
        val jumpDown = jump("mJumpDown")
        // This is an identity comparison: only these two exact Animation objects count as jumping.
        fun jumping() = icon.animation === jumpUp || icon.animation === jumpDown
        fun restBetweenJumps() {
            page.findViewById<View>(R.id.imgBackground).performClick() // the picture tapped: the page animates in again
            // Idles in 10 ms steps, at most 400 of them (4 s), until the icon holds jumpDown and
            // that animation has ended. Once that holds, the remaining iterations do nothing.
            repeat(400) { if (!(icon.animation === jumpDown && jumpDown.hasEnded())) looper.idleFor(Duration.ofMillis(10)) }
            assertSame(jumpDown, icon.animation)
        }

        restBetweenJumps()
        page.animateOut()
        looper.idleFor(Duration.ofMillis(1500))
        assertFalse(jumping())

        restBetweenJumps()
        page.cleanUp()
        looper.idleFor(Duration.ofMillis(1500))
        assertFalse(jumping())
    }
}
