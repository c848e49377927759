/*
 * Inflates a support panel with two text lines. The first gets a call-us line with a highlighted
 * phone number. The second gets an HTML support link whose links respond to taps. forCountry then
 * shows the call line, together with a dialer tap action, only for one country value.
 */
package com.garvelin.ui.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.ui.R
import com.garvelin.util.StringUtility

class SupportText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private val callUsAtLink: GarvelinTextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_support_text, this, true)

        // The highlight color comes from the actionPrimary theme color.
        val textColor = ContextCompat.getColor(context, R.color.actionPrimary)
        val baseText = context.getString(R.string.call_us_at)
        val builtText = StringUtility.highlightText(baseText, "(555) 555\u20130100", textColor, true)
        val link = findViewById<GarvelinTextView>(R.id.supportLink)
        callUsAtLink = findViewById(R.id.callUsAtLink)
        callUsAtLink.setText(builtText)
        link.setText(Html.fromHtml(context.getString(R.string.visit_support)))
        // Without LinkMovementMethod, links parsed from the HTML would be drawn but would not
        // respond to taps.
        link.setMovementMethod(LinkMovementMethod.getInstance())
    }

    fun forCountry(country: String?) {
        // The match is exact and case-sensitive, so null or any other spelling hides the line.
        val vis = if (country == "usa") VISIBLE else GONE
        callUsAtLink.setVisibility(vis)
        // The listener is attached only while the line is shown. Hiding it later leaves any
        // listener set by an earlier call in place.
        if(callUsAtLink.visibility == VISIBLE) {
            callUsAtLink.setOnClickListener {
                try {
                    // Opening the dialer can fail on devices with no phone app; that exception is
                    // caught and nothing happens.
                    context.startActivity(SupportUtility.getFtuePhoneIntent())
                } catch (e: ActivityNotFoundException) {
                    // No app on the device can handle the dialer intent.
                }
            }
        }
        invalidate()
    }
}
