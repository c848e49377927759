/*
 * Inflates a banner layout and keeps its container and text view, both found during init. Each
 * public method shows the banner with a fixed pair of string and colour resources. The banner
 * stays as the layout defines it until one of them is called.
 */
package com.garvelin.ui.views.goals

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.garvelin.ui.R

class GoalBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in initView during init, so every method can use them after construction.
     */
    private lateinit var banner: RelativeLayout
    private lateinit var bannerText: TextView

    init {
        initView(context)
    }

    private fun hideBanner() {
        banner.visibility = View.GONE
    }

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_goal_banner, this, true)
        banner = findViewById(R.id.banner)
        bannerText = findViewById(R.id.bannerText)
    }

    private fun showBanner(@StringRes textId: Int, @ColorRes color: Int, @ColorRes textColor: Int) {
        banner.visibility = View.VISIBLE
        // Colours are resolved through the view's context, so they follow its current
        // configuration.
        banner.setBackgroundColor(ContextCompat.getColor(context, color))
        bannerText.setTextColor(ContextCompat.getColor(context, textColor))
        bannerText.text = context.getString(textId)
    }

    fun showArchivedBanner() {
        // Archived uses the primary action colour as background and the primary surface colour for
        // its text.
        showBanner(R.string.goal_archived, R.color.actionPrimary, R.color.surfaceBackgroundPrimary)
    }

    fun showSuccessBanner() {
        // Success uses the positive background with its matching on-surface text colour.
        showBanner(R.string.goal_completed, R.color.positiveBackground, R.color.positiveOnSurface)
    }

}
