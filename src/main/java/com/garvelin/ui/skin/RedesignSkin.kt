/*
 * Applies a redesigned look to the app's widgets by overriding each GarvelinSkin hook with
 * concrete drawables, colors, text appearances and fonts. The private kind value picks one of two
 * color schemes, and most hooks switch on it to choose a resource. Because kind is set to
 * LEGACY_BLUE, those switches currently resolve to the blue resources. The tab layout styling does
 * not read kind at all. skinToolbar also reconfigures the hosting activity's window and action
 * bar, then calls skinGarvelinTextView on the toolbar title, so that method's rules apply there
 * too.
 */
package com.garvelin.ui.skin

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat
import com.garvelin.library.font.NunitoSansTypeface
import com.garvelin.library.ui.FontWeight
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.ui.R
import com.garvelin.ui.views.EditTextWithTitleArea
import com.garvelin.ui.views.SpeechViewSkinner
import com.garvelin.ui.views.isRtl
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout

object RedesignSkin : GarvelinSkin() {
    /**
     * Child position of the label inside each tab's view, as read by skinTabLayout; if a tab view
     * has a different child at this position, the safe cast yields null and that tab's text is
     * left unstyled.
     */
    private const val TABLAYOUT_TAB_TEXTVIEW_INDEX = 1

    /**
     * The two color schemes; every when on kind below is exhaustive, so adding a value requires a
     * new branch in each of them.
     */
    enum class Kind { ORANGE, LEGACY_BLUE }

    // Color scheme used by every skinning method below
    private val kind = Kind.LEGACY_BLUE

    /**
     * Overrides the base skin's menu resource with R.menu.close.
     */
    override val menuId = R.menu.close

    override fun skinCheckbox(skinCtx: Skin.SkinContext, view: CheckBox) {
        val context = skinCtx.context
        val resId = when (kind) {
            Kind.ORANGE -> R.drawable.orange_checkbox
            Kind.LEGACY_BLUE -> R.drawable.blue_checkbox
        }
        // AppCompatResources resolves the scheme's checkbox drawable in the SkinContext's context
        // before it replaces the button drawable.
        view.buttonDrawable = AppCompatResources.getDrawable(context, resId)
    }

    override fun skinEditTextWithTitleArea(skinCtx: Skin.SkinContext, view: EditTextWithTitleArea) {
        val resources = skinCtx.context.resources
        val resId = when (kind) {
            Kind.ORANGE -> R.drawable.edit_text_light_curved_border_padding_orange
            Kind.LEGACY_BLUE -> R.drawable.edit_text_light_curved_border_padding_blue
        }
        // A null theme loads the drawable without resolving theme attributes; the result is set
        // only on the field's input area, not on the whole view.
        val drawable =
            ResourcesCompat.getDrawable(resources, resId, null)
        view.setInputFieldBackground(drawable)
    }

    /**
     * The style depends on both the scheme and the button kind. Both inner whens are exhaustive,
     * so a new GarvelinButton.Kind needs a branch in each.
     */
    override fun skinGarvelinButton(view: GarvelinButton) {
        val resId = when (kind) {
            Kind.ORANGE -> when (view.kind) {
                GarvelinButton.Kind.REGULAR -> R.style.Redesign_Button_GradientOrange_CenteredContent
                GarvelinButton.Kind.OUTLINED -> R.style.Redesign_Button_Round_Outlined
                GarvelinButton.Kind.OUTLINED_LARGE -> R.style.Redesign_Button_Round_Outlined_LargeText
                GarvelinButton.Kind.HOLLOW -> R.style.Redesign_Button_Wide_Hollow
                GarvelinButton.Kind.HOLLOW_LARGE -> R.style.Redesign_Button_Wide_Hollow_Large
                GarvelinButton.Kind.MENU_WITH_ARROW -> R.style.Redesign_Button_FullWidth
            }

            Kind.LEGACY_BLUE -> when (view.kind) {
                GarvelinButton.Kind.REGULAR -> R.style.Redesign_LegacyBlue_Button_CenteredContent
                GarvelinButton.Kind.OUTLINED -> R.style.Redesign_LegacyBlue_Button_Round_Outlined
                GarvelinButton.Kind.OUTLINED_LARGE -> R.style.Redesign_LegacyBlue_Button_Round_Outlined_LargeText
                GarvelinButton.Kind.HOLLOW -> R.style.Redesign_LegacyBlue_Button_Hollow
                GarvelinButton.Kind.HOLLOW_LARGE -> R.style.Redesign_LegacyBlue_Button_Hollow_Large
                GarvelinButton.Kind.MENU_WITH_ARROW -> R.style.Redesign_LegacyBlue_Button_FullWidth
            }
        }
        // Only MENU_WITH_ARROW buttons get a chevron. It points toward the end edge, right in LTR
        // and left in RTL, and is placed on that same side as a compound drawable.
        if (view.kind == GarvelinButton.Kind.MENU_WITH_ARROW) {
            val drawableResId =
                if (view.isRtl()) R.drawable.ic_baseline_chevron_left_24 else R.drawable.ic_baseline_chevron_right_24
            ContextCompat.getDrawable(view.context, drawableResId)?.let {
                val tintRes = when (kind) {
                    Kind.ORANGE -> R.color.bgVeryLow
                    Kind.LEGACY_BLUE -> R.color.actionPrimary
                }
                DrawableCompat.setTint(
                    it,
                    ContextCompat.getColor(view.context, tintRes)
                )
                // setCompoundDrawables uses the drawable's own bounds, unlike the
                // WithIntrinsicBounds variant, so the bounds are set to the intrinsic size here;
                // with zero bounds the icon would draw nothing.
                it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                if (view.isRtl()) {
                    view.setCompoundDrawables(
                        it,
                        null,
                        null,
                        null
                    )
                } else {
                    view.setCompoundDrawables(
                        null,
                        null,
                        it,
                        null
                    )
                }
            }
        }
        // The style is applied as a text appearance, so only its text attributes, such as color,
        // size and font, take effect.
        TextViewCompat.setTextAppearance(view, resId)
    }

    override fun skinGarvelinTextView(view: GarvelinTextView) {
        // A null kind skips the text appearance, but the font weight below is still applied. LINK
        // is the only kind whose style depends on the color scheme.
        view.kind?.also {
            val resId = when (it) {
                GarvelinTextView.Kind.BODY -> R.style.Redesign_Card_Body
                GarvelinTextView.Kind.TITLE -> R.style.Redesign_Card_Title
                GarvelinTextView.Kind.SUBTITLE -> R.style.Redesign_Card_Subtitle
                GarvelinTextView.Kind.TOOLBAR_TITLE -> R.style.Redesign_Toolbar_Title
                GarvelinTextView.Kind.LINK -> when (kind) {
                    Kind.ORANGE -> R.style.Redesign_Card_Link
                    Kind.LEGACY_BLUE -> R.style.Redesign_LegacyBlue_Card_Link
                }
            }
            TextViewCompat.setTextAppearance(view, resId)
        }
        // The typeface is set after the text appearance, so this weight overrides any font the
        // style sets. Any weight other than BOLD, EXTRABOLD or SEMIBOLD falls back to REGULAR.
        val typeface = when (view.fontWeight) {
            FontWeight.BOLD -> NunitoSansTypeface.BOLD
            FontWeight.EXTRABOLD -> NunitoSansTypeface.EXTRABOLD
            FontWeight.SEMIBOLD -> NunitoSansTypeface.SEMIBOLD
            else -> NunitoSansTypeface.REGULAR
        }.typeface
        view.typeface = typeface
    }

    override fun skinLinearProgressIndicator(view: LinearProgressIndicator) {
        val tintRes = when (kind) {
            Kind.ORANGE -> R.color.bgVeryLow
            Kind.LEGACY_BLUE -> R.color.actionPrimary
        }
        val tintColor = ContextCompat.getColor(view.context, tintRes)
        // Only the indicator color changes; the track color is left as it was.
        view.setIndicatorColor(tintColor)
    }

    override fun skinMenuItem(skinCtx: Skin.SkinContext, menuItem: MenuItem) {
        menuItem.icon?.also {
            // Wrapping lets DrawableCompat tint the icon across API levels. The wrapped drawable
            // must be put back on the item for the tint to show.
            val drawable = DrawableCompat.wrap(it)
            val tintRes = when (kind) {
                Kind.ORANGE -> R.color.bgVeryLow
                Kind.LEGACY_BLUE -> R.color.onSurfaceSecondary
            }
            DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(skinCtx.context, tintRes)
            )
            menuItem.icon = drawable
        }
        menuItem.title?.also {
            val spannable = SpannableString(it)
            val tintRes = when (kind) {
                Kind.ORANGE -> R.color.bgVeryLow
                Kind.LEGACY_BLUE -> R.color.onSurfaceSecondary
            }
            // A single ForegroundColorSpan with no flags covers the whole title; for example, a
            // three-character title gets a span from 0 to 3.
            spannable.setSpan(
                ForegroundColorSpan(
                    skinCtx.context.getColor(tintRes)
                ),
                0,
                it.length,
                0
            )
            menuItem.title = spannable
        }
    }

    override fun skinSpeechView(host: SpeechViewSkinner) {
        // Each host setter receives a resource id, not a resolved color or drawable.
        val rippleBackgroundColorRes =
            when (kind) {
                Kind.ORANGE -> R.color.bgVeryLow
                Kind.LEGACY_BLUE -> R.color.actionPrimary
            }
        host.setRippleBackgroundColor(rippleBackgroundColorRes)
        val micDrawable = when (kind) {
            Kind.ORANGE -> R.drawable.redesign_microphone_enabled
            Kind.LEGACY_BLUE -> R.drawable.redesign_microphone_enabled_legacy_blue
        }
        host.setMicEnabledDrawable(micDrawable)
        val micEnabledTextColorRes = when (kind) {
            Kind.ORANGE -> R.color.bgVeryLow
            Kind.LEGACY_BLUE -> R.color.actionPrimary
        }
        host.setListeningTextColor(micEnabledTextColorRes)
        // The continue button style matches the REGULAR style that skinGarvelinButton picks for
        // the same scheme.
        val buttonStyle = when (kind) {
            Kind.ORANGE -> R.style.Redesign_Button_GradientOrange_CenteredContent
            Kind.LEGACY_BLUE -> R.style.Redesign_LegacyBlue_Button_CenteredContent
        }
        host.setContinueButtonStyle(buttonStyle)
    }

    override fun skinTabLayout(view: TabLayout) {
        view.setBackgroundColor(
            ContextCompat.getColor(
                view.context,
                R.color.surfaceBackgroundPrimary
            )
        )

        // Unselected tabs use onSurfaceTertiary, and the selected tab uses actionPrimary, the same
        // color as the indicator.
        view.setTabTextColors(
            ContextCompat.getColor(view.context, R.color.onSurfaceTertiary),
            ContextCompat.getColor(view.context, R.color.actionPrimary)
        )

        view.setSelectedTabIndicatorColor(
            ContextCompat.getColor(view.context, R.color.actionPrimary)
        )

        (0..view.tabCount).forEach { ix ->
            val tab = view.getTabAt(ix)
            // getTabAt returns null for an index past the last tab, such as tabCount itself, and
            // the null-safe calls below then do nothing for it.
            val tabView = tab?.view
            val textView =
                tabView?.getChildAt(TABLAYOUT_TAB_TEXTVIEW_INDEX) as? AppCompatTextView
            textView?.setTextAppearance(R.style.Redesign_TabLayout_TextAppearance)
            tabView?.apply {
                // Clears the tab view's padding on all four sides.
                setPadding(0, 0, 0, 0)
            }
        }
    }

    override fun skinToolbar(skinCtx: Skin.SkinContext, view: Toolbar) {
        // Only an ActivityContext is styled; an UnknownContext returns without touching the
        // toolbar.
        when (skinCtx) {
            is Skin.SkinContext.ActivityContext -> {
                val drawable =
                    ResourcesCompat.getDrawable(
                        skinCtx.activity.resources,
                        R.drawable.blue_gradient_background,
                        null
                    )
                // This flag lets the window draw the status bar background itself, so the
                // transparent status bar color set next shows the gradient window background
                // behind it.
                skinCtx.activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                skinCtx.activity.window.statusBarColor =
                    skinCtx.activity.resources.getColor(android.R.color.transparent)
                skinCtx.activity.window.setBackgroundDrawable(drawable)
                // An existing action bar is kept, and the toolbar is installed only when none is
                // set. If the action bar is still null afterwards, the whole also block below is
                // skipped.
                if (skinCtx.activity.supportActionBar == null) {
                    skinCtx.activity.setSupportActionBar(view)
                }
                skinCtx.activity.supportActionBar?.also { actionBar ->
                    val rootResId = when (kind) {
                        Kind.ORANGE -> R.drawable.orange_back
                        Kind.LEGACY_BLUE -> R.drawable.ic_back_arrow
                    }
                    actionBar.setHomeAsUpIndicator(
                        ContextCompat.getDrawable(
                            skinCtx.activity,
                            rootResId
                        )
                    )
                    // The action bar's own title is set from R.string.empty, while the
                    // toolbar_title view is styled separately at the end.
                    actionBar.setTitle(R.string.empty)
                    // A toolbar tagged ToolbarPlacement.WRAP gets the dimmed white background; any
                    // other tag, including none, gets the blue one.
                    val bgResId = if (view.tag == ToolbarPlacement.WRAP) {
                        R.drawable.white_toolbar_background_dimmed
                    } else {
                        R.drawable.white_toolbar_background_blue
                    }
                    view.setBackgroundResource(bgResId)

                    // Zero insets in both absolute and relative form let content start at the
                    // toolbar's edge on either side.
                    view.setContentInsetsAbsolute(0, 0)
                    view.setContentInsetsRelative(0, 0)
                    view.overflowIcon?.also {
                        // SRC_ATOP tints the overflow icon's opaque pixels with onSurfaceSecondary
                        // and keeps its shape.
                        it.colorFilter = PorterDuffColorFilter(
                            ContextCompat.getColor(skinCtx.activity, R.color.onSurfaceSecondary),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }

                // The toolbar's direct parent must be an AppBarLayout; any other parent makes this
                // cast throw.
                val appBarLayout = view.parent as AppBarLayout
                appBarLayout.apply {
                    setBackgroundColor(ContextCompat.getColor(view.context, R.color.actionPrimary))
                    // Zero elevation together with a null state list animator removes the app bar
                    // shadow, since the animator could otherwise change the elevation again on
                    // state changes.
                    elevation = 0f
                    stateListAnimator = null
                }
                // The app bar must contain a LinearLayout with id divider; it is recolored with
                // surfaceBackgroundSecondary and made visible.
                appBarLayout.findViewById<LinearLayout>(R.id.divider).also {
                    it.setBackgroundColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.surfaceBackgroundSecondary
                        )
                    )
                    it.visibility = View.VISIBLE
                }
                // The toolbar must contain a toolbar_title view, which is styled through
                // skinGarvelinTextView.
                view.findViewById<GarvelinTextView>(R.id.toolbar_title).also {
                    this.skinGarvelinTextView(it)
                }
            }
            is Skin.SkinContext.UnknownContext -> return
        }
    }
}
