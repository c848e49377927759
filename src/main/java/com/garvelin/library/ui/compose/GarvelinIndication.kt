/*
 * Supplies a Compose indication that adds no visual feedback. Every node it creates just draws the
 * element's content and ignores presses, hovers and focus reported by the interaction source.
 */
package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode

@ExcludeFromJacocoGeneratedReport
internal object GarvelinIndication : IndicationNodeFactory {

    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return NoIndicationNode()
    }

    /**
     * Identity equality and a class-based hash keep this singleton equal to itself, so Compose can
     * treat repeated uses as the same indication.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = javaClass.hashCode()

    /**
     * Draws only the content, whatever the interaction source reports.
     */
    private class NoIndicationNode : Modifier.Node(), DrawModifierNode {

        override fun ContentDrawScope.draw() {
            drawContent()
        }
    }
}
