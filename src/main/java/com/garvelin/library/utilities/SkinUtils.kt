package com.garvelin.library.utilities

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable

private fun applySkin(context: Skin.SkinContext, skin: Skin, children: List<Any>) {
    val descendants = getAllSkinnableDescendants(children)
    // The receiver itself is not in this list. Only its children and their descendants get
    // applyTo.
    descendants.forEach { skin.applyTo(context, it) }
}

/**
 * Items are returned parent-first, then each Skinnable's descendants depth-first. Items that are
 * not Skinnable are kept but not searched. Duplicates are not removed, so a child reachable
 * through two parents is skinned twice.
 */
private fun getAllSkinnableDescendants(origin: List<Any>): List<Any> {
    val allDescendants = mutableListOf<Any>()
    allDescendants.addAll(origin)
    origin.forEach {
        if (it is Skinnable) {
            val nestedChildrenDescendants = getAllSkinnableDescendants(it.getSkinnableChildren())
            allDescendants.addAll(nestedChildrenDescendants)
        }
    }
    return allDescendants
}

/**
 * Get and apply the components that must be skinned in a UI Component. In order for this to work a skin should be found using the
 * following priorities:
 * 1) Skin provided in the `skin` parameter
 * 2) Skin in the receiver skinnable
 * 3) Skin in `context` parameter
 * 4) Skin in the Activity's intent
 *
 * Apply the skin to the skinnable components so that their skins can be created. The skin is applied to all skinnable children in the UI component
 * to ensure that they will be skinned, this might be search all children if needed.
 *
 * @receiver UI Component that must be skinned
 * @param context Activity from where the Component is being skinned
 * @param skin [Skin] that will be applied to the UI components
 * @param children Collection of skinnable children that must be skinned, if null all children will be skinned
 */
fun Skinnable.readAndApplySkin(context: Context, skin: Skin? = null, children: List<Any>? = null) {
    // Try to apply skin from the skin parameter first (priority 1 from main doc)
    var skinToApply: Skin? = skin
    if (skinToApply == null) {
        // No skin in main parameter. Try to get the skin from the view (priority 2 from main doc).
        skinToApply = this.skin
        if (skinToApply == null) {
            // No skin in skinnable. Try to get the skin from the context (priority 3 from main doc) if as a skinnable
            if (context is Skinnable && context.skin != null) {
                skinToApply = context.skin
            } else if (context is AppCompatActivity) {
                // Resolved skin as Skinnable activity not resolved. Try to get tye skin from the activity (priority 4 from main doc)
                val skinData = context.intent.getSerializableExtra("skin")
                // The cast yields null if the "skin" extra is missing or is not a Skin. In that
                // case the skin stays null and nothing is applied below.
                skinToApply = skinData as? Skin
            }
        }
    }
    // Set skin in the skinnable component
    this.skin = skinToApply
    // Apply calculated skin if found
    this.skin?.let {
        // Only an AppCompatActivity gets the activity context. Every other Context, including a
        // Skinnable one, is passed as unknown.
        val skinContext = when (context) {
            is AppCompatActivity -> Skin.SkinContext.ActivityContext(context)
            else -> Skin.SkinContext.UnknownContext(context)
        }
        // Get all the children that must be skinned, includes all skinnable children and filters if a skinnable child is provided
        val childrenToSkin = ArrayList(
            if (children != null) {
                this.getSkinnableChildren().intersect(children.toSet())
            } else {
                getSkinnableChildren()
            }
        )
        applySkin(skinContext, it, childrenToSkin)
    } // else no skin
}
