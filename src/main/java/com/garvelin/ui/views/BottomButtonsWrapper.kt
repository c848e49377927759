/*
 * Bottom bar holding a primary and a secondary button plus a fake shadow view, all inflated in
 * init. Most calls pick a button through ButtonType, while the unparameterised enable and click
 * overrides reach only the primary button. The shadow can follow a parent ListView or
 * NestedScrollView, fading in while the content is not scrolled to the bottom. As a Skinnable, it
 * holds a skin set from outside and offers both buttons as its children to skin.
 */
package com.garvelin.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.ui.R

class BottomButtonsWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr), Skinnable {

    override var skin: Skin? = null

    /**
     * Read lazily from the platform's short animation time, first needed inside a scroll callback.
     */
    private val shortAnimationDuration: Long by lazy {
        this.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }
    private val bMain: GarvelinButton
    private val bSecondary: GarvelinButton
    private val vFakeShadow: View

    init {
        LayoutInflater.from(context).inflate(R.layout.view_bottom_continue_button, this, true)
        bMain = findViewById(R.id.bMain)
        bSecondary = findViewById(R.id.bSecondary)
        vFakeShadow = findViewById(R.id.vFakeShadow)
    }

    override fun getSkinnableChildren(): List<Any> = listOf(bMain, bSecondary)

    /**
     * Only the primary button changes; the wrapper's own enabled flag is not updated.
     */
    override fun setEnabled(enabled: Boolean) {
        bMain.isEnabled = enabled
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        bMain.setOnClickListener(listener)
    }

    fun setButtonText(text: String) {
        setButtonText(ButtonType.PRIMARY, text)
    }

    fun setButtonText(targetType: ButtonType = ButtonType.PRIMARY, text: String) {
        when (targetType) {
            ButtonType.PRIMARY -> bMain.text = text
            ButtonType.SECONDARY -> bSecondary.text = text
        }
    }

    fun toggleShadowVisibility(visible: Boolean) {
        vFakeShadow.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and applies it
     * unchanged.
     */
    fun toggleButtonVisibility(
        targetType: ButtonType,
        visibility: Int,
    ) {
        when (targetType) {
            ButtonType.PRIMARY -> bMain.visibility = visibility
            ButtonType.SECONDARY -> bSecondary.visibility = visibility
        }
    }

    /**
     * Replaces any scroll listener already set on the list; on each scroll the shadow is animated
     * out once the list reports it is at the bottom.
     */
    fun registerParentListViewListener(listView: ListView) {
        listView.setOnScrollChangeListener { _, _, _, _, _ ->
            vFakeShadow.toggleVisibilityAnimated(listView.isAtBottom().not(), shortAnimationDuration)
        }
    }

    /**
     * Same shadow behaviour for a NestedScrollView, which also replaces its previous scroll-change
     * listener.
     */
    fun registerParentNestedScrollViewListener(nestedScrollView: NestedScrollView) {
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            vFakeShadow.toggleVisibilityAnimated(nestedScrollView.isAtBottom().not(), shortAnimationDuration)
        })
    }

    fun setEnabled(
        enabled: Boolean,
        targetType: ButtonType,
    ) {
        when (targetType) {
            ButtonType.PRIMARY -> bMain.isEnabled = enabled
            ButtonType.SECONDARY -> bSecondary.isEnabled = enabled
        }
    }

    fun setOnClickListener(
        targetType: ButtonType,
        listener: OnClickListener?,
    ) {
        when (targetType) {
            ButtonType.PRIMARY -> bMain.setOnClickListener(listener)
            ButtonType.SECONDARY -> bSecondary.setOnClickListener(listener)
        }
    }

    enum class ButtonType {
        PRIMARY,
        SECONDARY
    }
}
