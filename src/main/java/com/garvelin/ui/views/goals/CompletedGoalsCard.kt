/*
 * Inflates a goals-completed card whose whole surface acts as its done button, forwarding taps to
 * the button and mirroring the button's pressed state. The dismiss callback is wired only when
 * initView is called. Until then, card taps reach a button with no listener. Only the done button
 * is given to skinning.
 */
package com.garvelin.ui.views.goals

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.ui.R

class CompletedGoalsCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs), Skinnable {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_completed_goals_card, this, true)
    }

    override var skin: Skin? = null

    /**
     * Looks the views up on each call, and calling again replaces all three listeners.
     */
    private fun refreshView(callback: () -> Unit) {
        val cardContent = findViewById<ConstraintLayout>(R.id.cardLayout)
        val dismissButton = findViewById<GarvelinButton>(R.id.done)

        cardContent.setOnClickListener { dismissButton.callOnClick() }
        cardContent.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                dismissButton.isPressed = true
            } else if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                dismissButton.isPressed = false
            }
            // Returning false leaves the event unconsumed, so the card's click listener still runs
            // after the pressed state is set.
            false
        }
        // Reached both by direct taps and by card clicks forwarded through callOnClick.
        dismissButton.setOnClickListener { callback() }
    }

    override fun getSkinnableChildren(): List<Any> {
        return listOf(findViewById<View>(R.id.done))
    }

    fun initView(callback: () -> Unit) {
        refreshView(callback)
    }

}
