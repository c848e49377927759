/*
 * Shows one onboarding choice as a tappable card with an icon, a title and an optional
 * description, chosen by a ViewModel.Kind. ViewModel maps each Kind to drawable and string
 * resource ids. setup resolves those ids, binds them to the inflated child views and attaches the
 * click handler to the wrapper. toggleSelected switches the wrapper between a selected background
 * drawable and a plain secondary surface color, so the caller decides which card counts as
 * selected.
 */
package com.garvelin.ui.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat

import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.ui.R

class OnboardingGiantGlucoseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * This must come before the findViewById properties further down, because initializers run in
     * declaration order.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_onboarding_glucose_giant_button, this, true)
    }

    object ViewModel {
        fun getDrawableResource(kind: Kind): Int {
            return when (kind) {
                Kind.CGM -> R.drawable.ic_cgm
                Kind.BGM -> R.drawable.ic_bgm
                Kind.PUMP -> R.drawable.ic_pump
                Kind.PEN -> R.drawable.ic_smart_pen_large
                Kind.SYRINGE -> R.drawable.ic_syringe
                Kind.NO_INSULIN -> R.drawable.ic_no_insulin
                Kind.NO_GLUCOSE -> R.drawable.ic_no_insulin
            }
        }

        fun getTitleResource(kind: Kind): Int {
            return when (kind) {
                Kind.CGM -> R.string.onboarding_cgm_long
                Kind.BGM -> R.string.onboarding_bgm_long
                Kind.PUMP -> R.string.goal_pump
                Kind.PEN -> R.string.smart_pen
                Kind.SYRINGE -> R.string.syringe
                Kind.NO_INSULIN -> R.string.dont_take_insulin
                Kind.NO_GLUCOSE -> R.string.dont_check_blood_glucose
            }
        }

        /**
         * Only CGM and BGM get an explanation, and every other kind resolves to R.string.empty.
         * setup hides the description whenever the resolved text is blank.
         */
        fun getDescriptionResource(kind: Kind): Int {
            return when (kind) {
                Kind.CGM -> R.string.onboarding_cgms_explanation
                Kind.BGM -> R.string.onboarding_bgms_explanation
                else -> R.string.empty
            }
        }

        /**
         * segmentValue holds a fixed string for each kind, with casing exactly as written here,
         * for callers that read the kind as text.
         */
        enum class Kind(val segmentValue: String) {
            CGM("CGM"),
            BGM("BGM"),
            PUMP("pump"),
            PEN("pen"),
            SYRINGE("syringe"),
            NO_INSULIN("not_taking"),
            NO_GLUCOSE("not_checking")
        }
    }

    private val tvDescription = findViewById(R.id.tvDescription) as GarvelinTextView
    private val tvTitle = findViewById(R.id.tvTitle) as GarvelinTextView
    private val ivTopImage = findViewById(R.id.ivTopImage) as ImageView
    private val llWrapper = findViewById(R.id.llWrapper) as LinearLayoutCompat

    /**
     * setBackgroundColor and assigning background both replace the wrapper's background, so the
     * second call in each branch wins: a drawable when selected, a color when not.
     */
    fun toggleSelected(value: Boolean) {
        if (value) {
            llWrapper.setBackgroundColor(Color.TRANSPARENT)
            llWrapper.background = ResourcesCompat.getDrawable(resources, R.drawable.giant_button_selected_background, null)
        } else if (!value) {
            llWrapper.background = null
            llWrapper.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.surfaceBackgroundSecondary, null))
        }
    }

    private fun toggleDescription(isVisible: Boolean) {
        if (isVisible) {
            tvDescription.visibility = View.VISIBLE
        } else if (!isVisible) {
            tvDescription.visibility = View.GONE
        }
    }

    /**
     * For example, Kind.CGM gives ic_cgm, onboarding_cgm_long and onboarding_cgms_explanation with
     * the description shown, while Kind.PUMP gives ic_pump and goal_pump. Clicks register on
     * llWrapper rather than on this outer layout, and calling setup again replaces the previous
     * handler.
     */
    fun setup(kind: ViewModel.Kind, onClick: () -> Unit) {
        llWrapper.setOnClickListener({ onClick() })
        ivTopImage.setImageDrawable(AppCompatResources.getDrawable(context, ViewModel.getDrawableResource(kind)))
        tvTitle.text = context.getString(ViewModel.getTitleResource(kind))
        val description = context.getString(ViewModel.getDescriptionResource(kind))
        tvDescription.text = description
        toggleDescription(description.isBlank().not())
    }
}
