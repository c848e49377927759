/*
 * Top-level helpers for views, each standing alone with no shared state. They add a theme ripple,
 * fade alpha, keep an EditText and a MutableStateFlow<String> in step both ways, convert dp to
 * pixels, hide the keyboard, test whether scroll containers are at their bottom, run a one-shot
 * layout callback and detach a view from its parent.
 */
package com.garvelin.ui.views

import android.content.Context
import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.garvelin.i18n.LocaleUtility
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Resolves the theme's selectableItemBackground to a drawable resource id and sets it as the
 * foreground, so the ripple draws over the view's own content.
 */
fun View.addRipple() {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
    foreground = ContextCompat.getDrawable(context, typedValue.resourceId)
}

fun View.animateVisibilityTo(alpha: Float, duration: Long = 400L) {
    // Only alpha is animated and visibility is left unchanged; setListener(null) drops any
    // listener left on the view's reused animator by an earlier animation.
    animate().alpha(alpha).setDuration(duration).setListener(null)
}

/**
 * Suspends while the flow is collected; a StateFlow collection does not complete, so the calling
 * coroutine stays here until it is cancelled, and the watcher added below is not removed.
 */
suspend fun EditText.bindWith(flow: MutableStateFlow<String>) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            flow.value = s.toString()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    flow.collect { newValue ->
        if (newValue != text.toString()) {
            setText(newValue)
        }
    }
}

fun dpToPixels(r: Resources, dp: Int): Int {
    // Scales by display density and truncates, e.g. 16 dp at density 2.0 gives 32, and 1 dp at
    // density 1.5 gives 1.5 then 1.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics
    ).toInt()
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    imm?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * checks if scrollview is at bottom
 * visible height should be:
 * -scrollPosition: is the offset from the top of the child view (which is positive so the negation makes is negative.)
 * since  measuredHeight - view height = scrollMax
 * scrollMax + top = bottom
 */
fun NestedScrollView.isAtBottom(): Boolean {
    return -scrollY == this.measuredHeight - this.getChildAt(0).measuredHeight
}

/**
 * Returns true if rtl, false otherwise following the logic provided by LocaleUtility
 */
fun View.isRtl(): Boolean {
    return LocaleUtility.isRtl()
}

fun ViewGroup.onGlobalLayout(callback: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed before the callback runs, so the callback fires once even if it triggers
            // another layout pass.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            callback()
        }
    })
}

fun removeSelf(v: View?) {
    if (v == null) return

    // A detached view, or one whose parent is not a ViewGroup, is left as is.
    val parent = v.parent as? ViewGroup ?: return

    parent.removeView(v)
}

fun View.toggleVisibilityAnimated(visible: Boolean, duration: Long = 400L) {
    if (visible) {
        animateVisibilityTo(1f, duration)
    } else {
        animateVisibilityTo(0f, duration)
    }
}

fun ListView.isAtBottom(): Boolean {
    // Allows 10 px of slack; with a height of 800, a last child whose bottom is 810 still counts,
    // and a missing child counts as bottom 0.
    return lastVisiblePosition == this.adapter.count - 1
            && (this.getChildAt(this.childCount - 1)?.bottom ?: 0) <= this.height + 10
}
