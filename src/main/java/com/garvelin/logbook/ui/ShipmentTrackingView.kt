/*
 * Shows an order-tracking banner with a close button: one line gives the expected arrival of
 * shipped orders, and another text holds a line per order with its first tracking number or a
 * "coming soon" note. Data enters through refreshTrackingView, either directly or through
 * setBuilder, which the constructor calls when a Builder is passed in. refreshTrackingView stores
 * the orders, fills both text views, then attaches one clickable span per order to the tracking
 * text. Closing records the screen's TrackingViewId in AppPreferences, hides the view and notifies
 * the optional DismissListener.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.garvelin.data.gkmodels.GKOrder
import com.garvelin.library.font.NunitoSansFontFactory
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.util.DateUtil
import com.garvelin.util.StringUtility
import com.garvelin.util.StringUtility.ClickableSpanWrapper

import app.preferences.AppPreferences

class ShipmentTrackingView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  builder: Builder? = null
) : RelativeLayout(context, attrs, defStyleAttr) {

  private var trackingNumbers: List<GKOrder> = emptyList()
  private val closeButton: ImageView
  private val orderArrivesTv: GarvelinTextView
  private val trackingDisplayTv: GarvelinTextView
  /**
   * Set by refreshTrackingView and read by the close button, so a refresh must run before the
   * button is clicked.
   */
  private lateinit var trackingViewId: TrackingViewId
  private var dismissListener: DismissListener? = null

  init {
    LayoutInflater.from(context).inflate(R.layout.tracking_component_layout, this, true)
    closeButton = findViewById(R.id.closeButton)
    orderArrivesTv = findViewById(R.id.orderArrivesTv)
    trackingDisplayTv = findViewById(R.id.trackingDisplayTv)

    // Runs only when the view is created through Builder.build. A view inflated from XML stays
    // empty until refreshTrackingView or setBuilder is called.
    builder?.let {
      setBuilder(it)
    }
  }

  private fun getComingSoonSpannableLine(): SpannableStringBuilder {
    val trackingText = context.getString(R.string.tracking)
    val comingSoonText = context.getString(R.string.coming_soon)

    return SpannableStringBuilder(trackingText)
      .append(" ")
      .append(comingSoonText)
  }

  private fun getOrderArrivesText(): String =
    if (trackingNumbers.isEmpty())
      context.getString(R.string.order_is_on_the_way)
    else {
      // Only SHIPPED orders with a predicted date count. Sorting ascending and taking the first
      // picks the earliest delivery, so orders due in 3 and 6 days show the 3-day one. If no order
      // remains, the generic text is used.
      trackingNumbers
        .filter { it.orderStatus == GKOrder.OrderStatus.SHIPPED }
        .mapNotNull { it.predictedDeliveryDate }
        .sorted()
        .let {
          if (it.isNotEmpty())
            DateUtil.getDifferenceInDays(DateUtil.nowGMT, it.first()).let { diff ->
              String.format(context.getString(R.string.order_arrives_in_days), diff)
            }
          else
            context.getString(R.string.order_is_on_the_way)
        }
    }

  private fun getTrackingItemText(): SpannableStringBuilder {
    SpannableStringBuilder().let { builder ->
      if (trackingNumbers.isEmpty()) {
        builder.append(getComingSoonSpannableLine())
      } else {
        // Each order adds one line. An ORDERED order with a null or empty tracking list gets the
        // coming-soon line, and so does any other order whose list is null or empty. Every other
        // order gets "Tracking " plus its first number, formatted. An empty order list gives a
        // single coming-soon line.
        trackingNumbers.forEach { order ->
          val trackingNumbersFromOrder = order.trackingNumbers
          if (order.orderStatus == GKOrder.OrderStatus.ORDERED && (trackingNumbersFromOrder == null || trackingNumbersFromOrder.isEmpty())) {
            builder.append(getComingSoonSpannableLine())
          } else {
            val trackingText = context.getString(R.string.tracking)
            val displayTextBuilder = SpannableStringBuilder(trackingText)
              .append(" ")

            trackingNumbersFromOrder?.firstOrNull()?.let { trackingNumber ->
              val trackingNumberText = String.format(context.getString(R.string.tracking_number_format), trackingNumber)
              builder.append(displayTextBuilder.append(trackingNumberText))
            } ?: builder.append(getComingSoonSpannableLine())
          }
          builder.appendLine()
        }
      }
      // Drops the line break left after the last entry
      return builder.trim() as SpannableStringBuilder
    }
  }

  private fun setClickableSpans() {
    mutableListOf<ClickableSpanWrapper>().let {
      // Builds one span per order, in list order. Each span's text equals the number or
      // coming-soon text that getTrackingItemText wrote for that order, so the two methods must
      // change together.
      trackingNumbers.forEach { order ->
        val trackingNumber = order.trackingNumbers?.firstOrNull()
        // An order counts as tracked when it has a first tracking number, matching the text shown.
        // Other orders keep an inert "coming soon" span in the non-link colour.
        val hasTracking = trackingNumber != null
        val clickableSpan = object : ClickableSpan() {
          override fun onClick(view: View) {
            if (hasTracking) {
              // Opens only the first tracking link with ACTION_VIEW. A tracked order with no links
              // does nothing when clicked.
              order.trackingLinks?.firstOrNull()?.let { link ->
                Intent(Intent.ACTION_VIEW, Uri.parse(link))
                  .let { intent -> context.startActivity(intent) }
              }
            }
          }

          override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Tracked orders use the action colour, and coming-soon spans use the normal text
            // colour.
            ds.color = ContextCompat.getColor(context, if (hasTracking) R.color.actionPrimary else R.color.onSurfacePrimary)
            ds.typeface = NunitoSansFontFactory.medium
            ds.isUnderlineText = false
          }
        }
        val displayText =
          if (hasTracking)
            String.format(context.getString(R.string.tracking_number_format), trackingNumber)
          else
            context.getString(R.string.coming_soon)

        it.add(ClickableSpanWrapper(clickableSpan, displayText))
      }
      StringUtility.addClickableSpans(trackingDisplayTv, it.toTypedArray())
    }
  }

  fun dismiss() {
    visibility = View.GONE
    dismissListener?.onDismiss()
  }

  fun refreshTrackingView(viewId: TrackingViewId, orders: List<GKOrder>) {
    trackingNumbers = orders
    orderArrivesTv.text = getOrderArrivesText()
    // Sets only plain text. The links are added by setClickableSpans afterwards, and that step
    // relies on trackingNumbers and the text already being updated.
    trackingDisplayTv.text = getTrackingItemText().toString()
    trackingViewId = viewId
    setClickableSpans()
  }

  fun setBuilder(builder: Builder) {
    // builder.id must have been set through setTrackingId, or reading the lateinit property
    // throws.
    refreshTrackingView(builder.id, builder.trackingNumbers)
    closeButton.setOnClickListener {
      // Remembers that the tracking component was closed on this screen
      AppPreferences.addTrackingComponentClosedId(context, trackingViewId.value)
      dismiss()
    }
    // Shows the view again, even after an earlier dismiss.
    visibility = View.VISIBLE
  }

  fun setOnDismissListener(listener: DismissListener) {
    dismissListener = listener
  }

  class Builder(val context: Context) {
    fun build(): ShipmentTrackingView =
      ShipmentTrackingView(context, builder = this)

    lateinit var id: TrackingViewId

    fun setTrackingId(trackingViewId: TrackingViewId) = apply { id = trackingViewId }

    /**
     * Defaults to empty, which gives the "on the way" line and a single coming-soon line.
     */
    var trackingNumbers: List<GKOrder> = emptyList()
      private set

    fun setTrackingData(trackingNumbers: List<GKOrder>) = apply { this.trackingNumbers = trackingNumbers }

  }

  interface DismissListener {
    fun onDismiss()
  }

  /**
   * value is the string stored in AppPreferences when the component is closed on that screen.
   */
  enum class TrackingViewId(val value: String) {
    HOME("home"),
    SYNC("sync")
  }
}
