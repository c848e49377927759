/*
 * A compound view that inflates a layout holding a logo image and two texts, then switches its
 * content among three fixed messages: deactivated, no internet and transition. Each setter
 * overwrites both texts with string resources. Only the deactivated message hides the image; the
 * other two set a drawable on it.
 */
package com.garvelin.logbook.ui.hedia

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class HediaInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    lateinit var imageView: AppCompatImageView
    lateinit var title: GarvelinTextView
    lateinit var text: GarvelinTextView

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        // Passing this with attachToRoot true adds the inflated children to this layout and
        // returns this view, so the lookups below search those children.
        val view = LayoutInflater.from(context).inflate(R.layout.hedia_info_view, this, true)
        imageView = view.findViewById(R.id.logo)
        title = view.findViewById(R.id.title)
        text = view.findViewById(R.id.text)
    }

    fun setDeactivatedInfo() {
        imageView.visibility = GONE
        title.setText(R.string.hedia_not_active_title)
        text.setText(R.string.hedia_not_active_text)
    }

    fun setNoInternetInfo() {
        imageView.setImageResource(R.drawable.hedia_logo_no_internet)
        title.setText(R.string.cannot_reach_hedia)
        text.setText(R.string.hedia_no_internet_text)
    }

    fun setTransitionInfo() {
        imageView.setImageResource(R.drawable.hedia_logo_large)
        title.setText(R.string.transfering_to_hedia)
        text.setText(R.string.leaving_garvelin)
    }
}
