/*
 * Builds a value-proposition card from a layout with an image, a title, a description, a regular
 * button and a text-style link button. A Builder fills in that content. Callers set the builder's
 * fields from resource ids or strings and call build, which creates the view and applies the
 * builder during init. setBuilder can also be called again on an existing view. setWideButton
 * adjusts the regular button's width and margins separately.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class ValuePropView @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyle: Int = 0,
                                              builder: Builder? = null) : LinearLayout(context, attrs, defStyle) {
    enum class ValuePropType(val type: String){
        SYNC("sync"),
        EVENTS("events"),
        TRENDS_EVENTS("trendsEvents"),
        TRENDS("trends"),
        HARDWARE("hardware"),
        MIDS("mids"),
        HW_TRACKING("hwTracking")
    }

    /**
     * Inflation must come first, because the view properties below are initialized in order and
     * look up ids that exist only after this.
     */
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_value_prop, this, true)
    }

    private val image: ImageView = findViewById(R.id.image)
    private val titleText: GarvelinTextView = findViewById(R.id.titleText)
    private val descriptionText: GarvelinTextView = findViewById(R.id.descriptionText)
    private val button: GarvelinButton = findViewById(R.id.button)
    private val linkButton: GarvelinTextView = findViewById(R.id.linkButton)

    /**
     * This runs after the view lookups so setBuilder can reach them. A null builder leaves the
     * views as the layout inflated them.
     */
    init {
        if (builder != null) {
            setBuilder(builder)
        }

    }

    /**
     * Each dp margin is converted to pixels with the display density and rounded, so 20 dp at
     * density 2.0 gives 40 px. The params wrap content in both directions and leave the bottom
     * margin at 0.
     */
    private fun getParams(gravity: Int, topMargin: Float, leftMargin: Float, rightMargin: Float) : LayoutParams {
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = gravity
        params.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, resources.displayMetrics))
        params.rightMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightMargin, resources.displayMetrics))
        params.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, resources.displayMetrics))
        return params
    }

    /**
     * Steps run in a fixed order and later ones overwrite earlier ones. On a hardware card, the
     * description's gravity and layout params set by the textGravity step are replaced.
     */
    fun setBuilder(builder: Builder){
        // The title is hidden only when it exactly equals the text of R.string.empty. Otherwise it
        // is shown and made visible again, which undoes a hide from an earlier call.
        if (builder.title == context.getString(R.string.empty)) {
            this.titleText.visibility = View.GONE
        } else {
            this.titleText.text = builder.title
            this.titleText.visibility = View.VISIBLE
        }
        this.descriptionText.text = builder.description
        // With the default CENTER nothing changes here. Any other gravity applies to both texts
        // and gives the title 20 dp and the description 4 dp of top margin.
        if (builder.textGravity != Gravity.CENTER) {
            this.titleText.gravity = builder.textGravity
            this.descriptionText.gravity = builder.textGravity
            this.titleText.layoutParams = getParams(builder.textGravity, 20f, 0f, 0f)
            this.descriptionText.layoutParams = getParams(builder.textGravity, 4f, 0f, 0f)

        }
        // Hardware cards hide the title even if it was just shown. The description is left-aligned
        // at size 16 with 15 dp left and 46 dp right margins and no top margin.
        if (builder.hardwareCard) {
            this.titleText.visibility = View.GONE
            this.descriptionText.gravity = Gravity.LEFT
            this.descriptionText.setTextSize(16f)
            this.descriptionText.setTextColor(getColor(context, R.color.onSurfacePrimary))
            this.descriptionText.layoutParams = getParams(Gravity.LEFT, 0f, 15f, 46f)
        }
        // A null image hides the image view, so a drawable from an earlier call does not stay on
        // screen.
        if (builder.image != null) {
            this.image.setImageDrawable(builder.image)
            this.image.visibility = View.VISIBLE
        } else {
            this.image.visibility = View.GONE
        }
        // Hardware cards hide the regular button and put the text and listener on the link button.
        // A null listener clears any click listener set earlier.
        if (builder.hardwareCard) {
            this.button.visibility = View.GONE
            this.linkButton.visibility = View.VISIBLE
            this.linkButton.text = builder.buttonText
            this.linkButton.setOnClickListener(builder.buttonListener)
        } else {
            // The regular button gets the text and listener whether or not it is shown. Only its
            // visibility follows buttonEnabled.
            if (builder.buttonEnabled) {
                this.button.visibility = View.VISIBLE
            } else if (!builder.buttonEnabled) {
                this.button.visibility = View.GONE
            }
            this.button.text = builder.buttonText
            this.button.setOnClickListener(builder.buttonListener)
        }
    }

    /**
     * The button is made to match the parent's width, with equal side margins from
     * valuePropMidsButtonHorizontalMargin when wide and valuePropButtonHorizontalMargin otherwise.
     * toInt drops any fractional pixels. The cast holds only if the button's params are
     * LinearLayout params.
     */
    fun setWideButton(wide: Boolean = false) {
        val params = button.layoutParams as LayoutParams
        var pixelMargins = resources.getDimension(R.dimen.valuePropButtonHorizontalMargin).toInt()
        if (wide) {
            pixelMargins = resources.getDimension(R.dimen.valuePropMidsButtonHorizontalMargin).toInt()
        }
        params.width = LayoutParams.MATCH_PARENT
        params.leftMargin = pixelMargins
        params.rightMargin = pixelMargins
    }

    /**
     * Chained setters each return this builder via apply. The resource-id overloads resolve
     * strings and drawables at once with the builder's context, then delegate to the value
     * overloads.
     */
    class Builder(val context: Context) {

        var image: Drawable? = null
        var title: String = ""
        var description: String = ""
        var buttonText: String = ""
        var buttonEnabled: Boolean = false
        var buttonListener: View.OnClickListener? = null
        var hardwareCard: Boolean = false
        var textGravity: Int = Gravity.CENTER

        /**
         * The !! throws if getDrawable yields null. The Drawable overload instead accepts null,
         * which later hides the image.
         */
        fun image(@DrawableRes imageResId: Int) = image(getDrawable(context, imageResId)!!)
        fun image(image: Drawable?) = apply { this.image = image }

        fun title(@StringRes titleResId: Int) = title(context.getString(titleResId))
        fun title(title: String) = apply { this.title = title }

        fun description(@StringRes descriptionResId: Int) = description(context.getString(descriptionResId))
        fun description(description: String) = apply { this.description = description }

        fun buttonText(@StringRes buttonTextResId: Int) = buttonText(context.getString(buttonTextResId))
        fun buttonText(buttonText: String) = apply { this.buttonText = buttonText }

        fun buttonEnabled(enabled: Boolean) = apply { this.buttonEnabled = enabled }

        fun buttonListener(buttonListener: View.OnClickListener) = apply { this.buttonListener = buttonListener }

        fun hardwareCard(hardwareCard: Boolean) = apply { this.hardwareCard = hardwareCard }

        fun textGravity(textGravity: Int) = apply { this.textGravity = textGravity }

        /**
         * Each call creates a new view with no attributes and the default style, so only the
         * layout defaults and this builder's settings apply.
         */
        fun build() = ValuePropView(context, builder = this)
    }

}
