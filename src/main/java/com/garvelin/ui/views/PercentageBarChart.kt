/*
 * Shows glucose readings as a segmented bar with five bands (very high, high, in range, low, very
 * low), each paired with a legend entry. Construction inflates the layout, binds the five segments
 * and five legend entries, then fills each legend's label and threshold sublabel from stored
 * glucose preferences. Callers then pass five percentages to setPercentageValues. Each value
 * becomes both the layout weight of its segment and the text of its legend entry, and a value of
 * zero hides the segment. The nested ViewModel object re-reads the unit preference on every call
 * and formats the thresholds and percentages.
 */
package com.garvelin.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.preferences.AppPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.InputUtility
import com.garvelin.stats.EgvStatsComputer
import com.garvelin.ui.R
import com.garvelin.util.ConversionUtil

class PercentageBarChart
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : ConstraintLayout(context, attrs, defStyleAttr) {
        // Bar segments, one per band; lateinit because they are only bound in initializeViews, so
        // touching them before init has run throws.
        private lateinit var viewVeryHigh: View
        private lateinit var viewHigh: View
        private lateinit var viewInRange: View
        private lateinit var viewLow: View
        private lateinit var viewVeryLow: View

        // Legend entries matching the segments above; each gets a colour, label and threshold
        // sublabel once, and a percentage text on every setPercentageValues call.
        private lateinit var btVeryHigh: PercentageBarBreakingText
        private lateinit var btHigh: PercentageBarBreakingText
        private lateinit var btInRange: PercentageBarBreakingText
        private lateinit var btLow: PercentageBarBreakingText
        private lateinit var btVeryLow: PercentageBarBreakingText

        // Order matters: the layout must be inflated before the findViewById lookups, and the
        // views must be bound before setUpRangeValues writes into the legend entries.
        init {
            LayoutInflater.from(context).inflate(R.layout.view_percentage_bar_chart, this, true)
            initializeViews()
            setUpRangeValues()
        }

        private fun initializeViews() {
            viewVeryHigh = findViewById(R.id.viewVeryHigh)
            viewHigh = findViewById(R.id.viewHigh)
            viewInRange = findViewById(R.id.viewInRange)
            viewLow = findViewById(R.id.viewLow)
            viewVeryLow = findViewById(R.id.viewVeryLow)

            btVeryHigh = findViewById(R.id.btVeryHigh)
            btHigh = findViewById(R.id.btHigh)
            btInRange = findViewById(R.id.btInRange)
            btLow = findViewById(R.id.btLow)
            btVeryLow = findViewById(R.id.btVeryLow)
        }

        // One value drives both the width share and the legend text; weights are relative, so a
        // segment with 30 next to one with 10 gets three times that one's share of the distributed
        // space, whatever the total is.
        private fun setBarWeightAndPercentageText(
            view: View,
            text: PercentageBarBreakingText,
            value: Int,
        ) {
            // Zero or less collapses the segment with GONE so it takes no space, but its legend
            // text below is still updated.
            view.visibility =
                if (value > 0) {
                    VISIBLE
                } else {
                    GONE
                }
            // Each segment's parent must be a LinearLayout, or this cast throws. Its weight is
            // changed on the existing params object, which is set back so the bar is measured
            // again (a bar already laid out kept its old widths).
            val params: LinearLayout.LayoutParams = view.layoutParams as LinearLayout.LayoutParams
            params.weight = value.toFloat()
            view.layoutParams = params

            // The legend shows the raw integer, formatted through the value_int_percent string
            // resource.
            text.setPercentageText(
                ViewModel.getPercentageValue(context, value),
            )
        }

        // Parameters map in order to very high, high, in range, low and very low; nothing checks
        // that they sum to 100 or are non-negative.
        fun setPercentageValues(
            highestPercentageValue: Int,
            highPercentageValue: Int,
            normalPercentageValue: Int,
            lowPercentageValue: Int,
            lowestPercentageValue: Int,
        ) {
            setBarWeightAndPercentageText(viewVeryHigh, btVeryHigh, highestPercentageValue)
            setBarWeightAndPercentageText(viewHigh, btHigh, highPercentageValue)
            setBarWeightAndPercentageText(viewInRange, btInRange, normalPercentageValue)
            setBarWeightAndPercentageText(viewLow, btLow, lowPercentageValue)
            setBarWeightAndPercentageText(viewVeryLow, btVeryLow, lowestPercentageValue)
        }

        // Public and also run from init; because it re-reads preferences and the unit setting each
        // time, calling it again refreshes every sublabel after thresholds or units change.
        fun setUpRangeValues() {
            // May be null; then the in-range bounds fall back to 7000 and 18000 in the internal
            // unit, and the same fallbacks are repeated in each block so the labels stay
            // consistent.
            val gkPreferences = AppPreferences.getGKPreferences(context)

            // The very high and very low bands use fixed limits from EgvStatsComputer, not the
            // user's preferences.
            btVeryHigh.run {
                setCircleColor(R.color.bgVeryHigh)

                setLabelText(context.getString(R.string.very_high))

                // Built in two steps: the threshold is wrapped in greater_than_placeholder, then
                // that string and the units label are combined by quantity_format_units.
                setSublabelText(
                    context.getString(
                        R.string.quantity_format_units,
                        context.getString(
                            R.string.greater_than_placeholder,
                            ViewModel.getRangeValueString(
                                context,
                                EgvStatsComputer.VERY_HIGH_LIMIT,
                            ),
                        ),
                        ViewModel.getUnitsString(context),
                    ),
                )
            }
            // The high band starts at the same afterMealNormalGlucoseMax that ends the in-range
            // band, so both sublabels show that number.
            btHigh.run {
                setCircleColor(R.color.bgHigh)

                setLabelText(context.getString(R.string.high))

                setSublabelText(
                    context.getString(
                        R.string.quantity_format_units,
                        context.getString(
                            R.string.greater_than_placeholder,
                            ViewModel.getRangeValueString(
                                context,
                                gkPreferences?.afterMealNormalGlucoseMax
                                    ?: 18000,
                            ),
                        ),
                        ViewModel.getUnitsString(context),
                    ),
                )
            }
            btInRange.run {
                setCircleColor(R.color.bpNormal)

                setLabelText(context.getString(R.string.in_range))

                // Shows both bounds through placeholder_dash_placeholder, lower bound first; each
                // bound is converted and rounded separately.
                setSublabelText(
                    context.getString(
                        R.string.quantity_format_units,
                        context.getString(
                            R.string.placeholder_dash_placeholder,
                            ViewModel.getRangeValueString(
                                context,
                                gkPreferences?.normalGlucoseMin ?: 7000,
                            ),
                            ViewModel.getRangeValueString(
                                context,
                                gkPreferences?.afterMealNormalGlucoseMax
                                    ?: 18000,
                            ),
                        ),
                        ViewModel.getUnitsString(context),
                    ),
                )
            }
            // Shares normalGlucoseMin with the lower bound of the in-range band.
            btLow.run {
                setCircleColor(R.color.bgLow)

                setLabelText(context.getString(R.string.low))

                setSublabelText(
                    context.getString(
                        R.string.quantity_format_units,
                        context.getString(
                            R.string.less_than_placeholder,
                            ViewModel.getRangeValueString(
                                context,
                                gkPreferences?.normalGlucoseMin ?: 7000,
                            ),
                        ),
                        ViewModel.getUnitsString(context),
                    ),
                )
            }
            btVeryLow.run {
                setCircleColor(R.color.bgVeryLow)

                setLabelText(context.getString(R.string.very_low))

                setSublabelText(
                    context.getString(
                        R.string.quantity_format_units,
                        context.getString(
                            R.string.less_than_placeholder,
                            ViewModel.getRangeValueString(
                                context,
                                EgvStatsComputer.VERY_LOW_LIMIT,
                            ),
                        ),
                        ViewModel.getUnitsString(context),
                    ),
                )
            }
        }

        // Stateless helpers; every function takes a Context and reads preferences again, so
        // results follow the current settings.
        object ViewModel {
            /**
             * True only when preferences exist and meterUnits equals the MGDL value; missing
             * preferences give false, so mmol/L is the default.
             */
            fun getIsMgdl(context: Context): Boolean =
                AppPreferences.getGKPreferences(
                    context,
                )?.run {
                    this.meterUnits == BloodGlucoseUnits.MGDL.value
                } ?: false

            fun getPercentageValue(
                context: Context,
                value: Int,
            ): String = context.getString(R.string.value_int_percent, value.toString())

            /**
             * Uses the same getIsMgdl check as getRangeValueString, so the units label and the
             * formatted numbers agree unless the preference changes between the two calls.
             */
            fun getUnitsString(context: Context): String = context.getString(if (getIsMgdl(context)) R.string.mg_dl else R.string.mmol)

            // mg/dL values are shown without decimals, mmol/L values with one
            fun getRangeValueString(
                context: Context,
                value: Int,
            ): String =
                if (getIsMgdl(context)) {
                    // Thresholds are held in an internal unit and converted to the display unit
                    // before rounding.
                    InputUtility.formatAndRoundNumber(
                        ConversionUtil.internalToMgdl(value).toDouble(),
                        0,
                    )
                } else {
                    InputUtility.formatAndRoundNumber(
                        ConversionUtil.internalToMmol(value).toDouble(),
                        1,
                    )
                }
        }
    }
