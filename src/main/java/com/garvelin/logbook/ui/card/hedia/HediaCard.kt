/*
 * A card that inflates its own layout and ties its single button to starting the Hedia connection
 * flow through FlowCoordinator. It takes part in skinning but offers no child views to skin.
 */
package com.garvelin.logbook.ui.card.hedia

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.hediaConnectionFlow

import flow.FlowCoordinator

class HediaCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs), Skinnable {

    override var skin: Skin? = null

    init {
        // Inflating with attachToRoot true must come before setup, because setup finds the button
        // by id among this view's children.
        LayoutInflater.from(context).inflate(R.layout.hedia_card, this, true)
        setup()
    }

    private fun setup() {
        val getStartedButton = findViewById<GarvelinButton>(R.id.getStarted)
        // Launches the Hedia connection flow when the button is tapped
        getStartedButton.setOnClickListener { FlowCoordinator.start(getStartedButton.context.hediaConnectionFlow(getStartedButton.context), getStartedButton.context) }
    }

    override fun getSkinnableChildren(): List<Any> {
        return ArrayList()
    }
}
