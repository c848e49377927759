package com.garvelin.logbook.utility

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.R
import com.garvelin.util.IntentConstants
import java.util.Locale

private const val DISABLED_ICON_ALPHA = 128
private const val ENABLED_ICON_ALPHA = 255

/**
 * Builds the fragment through the activity's FragmentFactory; null when the class cannot be
 * instantiated.
 */
fun <T : Fragment> instantiateFragment(activity: FragmentActivity, fragmentClass: Class<T>): T? =
    try {
        fragmentClass.cast(
            activity.supportFragmentManager.fragmentFactory.instantiate(activity.classLoader, fragmentClass.name)
        )
    } catch (e: Fragment.InstantiationException) {
        null
    }

/**
 * Makes R.id.toolbar the action bar (unless one is set), shows the title in R.id.toolbar_title
 * (the string resource, or title when titleId is 0), centred on redesigned screens, and the up
 * arrow when showBackButton is set.
 */
fun AppCompatActivity.setUpToolbarTitle(
    titleId: Int = 0,
    title: String? = null,
    isRedesign: Boolean = false,
    showBackButton: Boolean = true
) {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    if (supportActionBar == null && toolbar != null) {
        setSupportActionBar(toolbar)
    }
    supportActionBar?.apply {
        setDisplayShowTitleEnabled(false)
        setDisplayHomeAsUpEnabled(showBackButton)
    }
    ToolbarUtility.setTitle(this, R.id.toolbar, if (titleId != 0) getString(titleId) else title)
    if (isRedesign) {
        toolbar?.findViewById<GarvelinTextView>(R.id.toolbar_title)?.gravity = Gravity.CENTER
    }
}

/** The Hedia bolus calculator screens' toolbar: its title and the up arrow. */
fun AppCompatActivity.setupHediaToolbar() {
    setUpToolbarTitle(R.string.bolus_calculator, null, true)
}

fun AppCompatActivity.hideToolbar() {
    supportActionBar?.hide()
    findViewById<View>(R.id.toolbar)?.visibility = View.GONE
}

/** Hands the skin on to the fragment in its arguments ("skin"), where GarvelinBaseFragment reads it. */
fun Fragment.putSkin(skin: Skin?) {
    arguments = (arguments ?: Bundle()).apply { putSerializable(IntentConstants.BUNDLE_SKIN, skin) }
}

/** Enables or disables the menu item, dimming its icon while disabled. */
fun MenuItem.regulateEnabled(enabled: Boolean) {
    isEnabled = enabled
    icon?.alpha = if (enabled) ENABLED_ICON_ALPHA else DISABLED_ICON_ALPHA
}

/** Upper-cases the first letter of every space-separated word. */
fun String.capitalizeWords(): String =
    split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }
