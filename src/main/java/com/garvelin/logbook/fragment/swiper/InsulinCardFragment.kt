/*
 * Renders a stats card with averaged insulin totals, either as a pump card (bolus and basal) or an
 * extended card (bolus, basal and premixed), from values kept in the fragment's arguments Bundle.
 * The companion factories seed that Bundle, updateCard overwrites it from a HomeDataSource, and
 * isCardEmpty and updateView read it back, so the Bundle is the only shared state besides the
 * remembered container width. updateView fills text fields, links their text sizes, draws or hides
 * the pie chart, and shows or hides each row. When every relevant value is zero, an empty card is
 * offered instead, which opens the add-insulin flow through a deep link.
 */
package com.garvelin.logbook.fragment.swiper

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvelin.config.FeatureFlag
import com.garvelin.i18n.InputUtility
import com.garvelin.library.font.NunitoSansFontFactory
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.GarvelinSingleLineTextView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ParseDeepLinkActivity
import com.garvelin.logbook.datasource.HomeDataSource
import com.garvelin.logbook.events.EmptyStateClickedEvent
import com.garvelin.ui.views.SimplePieChart
import com.garvelin.util.StringUtility
import org.greenrobot.eventbus.EventBus

class InsulinCardFragment : StatCardFragment() {

    /**
     * Stored in the Bundle as its ordinal, so reordering these entries changes how existing
     * arguments are read; a missing key gives ordinal 0, which is PUMP.
     */
    private enum class InsulinType {
        PUMP, OTHER
    }

    /**
     * Pairs the raw amount, used for the zero checks and pie slices, with its display string,
     * whose length decides which text view drives the shared text size.
     */
    sealed class MedicationWithValues(open val value: Float, open val formattedValue: String) {
        data class Bolus(override val value: Float, override val formattedValue: String) : MedicationWithValues(value, formattedValue)
        data class Basal(override val value: Float, override val formattedValue: String) : MedicationWithValues(value, formattedValue)
        data class PreMixed(override val value: Float, override val formattedValue: String) : MedicationWithValues(value, formattedValue)
    }

    /**
     * Width of the total-insulin container before it was first switched to WRAP_CONTENT; it stays
     * null until the pie chart has been hidden once.
     */
    private var defaultTotalInsulinWidth: Int? = null

    /**
     * Bundle.getFloat returns 0f for a missing key, so absent values count as zero here.
     */
    private fun isDefaultCardEmpty(): Boolean {
        return requireArguments().getFloat(TOTAL_INSULIN_NAME) == 0f
                && requireArguments().getFloat("Bolus") == 0f
                && requireArguments().getFloat("Basal") == 0f
    }

    private fun showLegend() {
        val dialogView = layoutInflater.inflate(com.garvelin.logbook.R.layout.insulin_information_dialog, null)
        val bolusLegend = dialogView.findViewById<GarvelinTextView>(R.id.bolusText)
        val basalLegend = dialogView.findViewById<GarvelinTextView>(R.id.basalText)
        val premixedLegend = dialogView.findViewById<GarvelinTextView>(R.id.premixedText)
        // The !! throws if the factory has no bold typeface.
        val bold = NunitoSansFontFactory.bold!!
        // Each legend sentence gets its insulin name, for example the bolus string, set in bold
        // wherever that name appears inside the legend text.
        bolusLegend.text = StringUtility.changeTypefaceOfSection(
            bold,
            getString(com.garvelin.logbook.R.string.bolus_legend),
            getString(com.garvelin.logbook.R.string.bolus)
        )
        basalLegend.text = StringUtility.changeTypefaceOfSection(
            bold,
            getString(com.garvelin.logbook.R.string.basal_legend),
            getString(com.garvelin.logbook.R.string.basal)
        )
        premixedLegend.text = StringUtility.changeTypefaceOfSection(
            bold,
            getString(com.garvelin.logbook.R.string.premixed_legend),
            getString(com.garvelin.logbook.R.string.premixed)
        )

        // Passing null as the positive button's listener leaves only the dialog's default dismiss
        // on tap.
        AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setPositiveButton(com.garvelin.logbook.R.string.ok, null)
            .show()
    }

    override fun createEmptyCard(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.createEmptyCard(inflater, container, savedInstanceState)
        val view = inflater.inflate(com.garvelin.logbook.R.layout.fragment_empty_stat_card, container, false)
        setHeader(view, com.garvelin.logbook.R.string.insulin, com.garvelin.logbook.R.drawable.stats_card_insulin)

        val message = view.findViewById<GarvelinTextView>(R.id.message)
        val button = view.findViewById<Button>(R.id.button)

        message.setText(com.garvelin.logbook.R.string.log_insulin_message)
        button.setText(com.garvelin.logbook.R.string.log_insulin)
        // The analytics event is posted before navigation, and the route is built as "/addevent/"
        // followed by the insulin type's deep-link value.
        button.setOnClickListener {
            EventBus.getDefault().post(EmptyStateClickedEvent("Log insulin"))
            DeepLinkUtility.internalDeepLink(requireContext(), String.format("%s/%s", "/addevent", AddEvent.Type.INSULIN.deeplinkValue), ParseDeepLinkActivity::class.java)
        }

        return view
    }

    override val isCardEmpty: Boolean get() {
        // Pump cards ignore Premixed, so a pump card with only a premixed amount still counts as
        // empty; an OTHER card needs all four values at zero.
        return when (InsulinType.values()[requireArguments().getInt(INSULIN_TYPE)]) {
            InsulinType.PUMP -> isDefaultCardEmpty()
            else -> isDefaultCardEmpty() && requireArguments().getFloat("Premixed") == 0f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The stats tag is chosen from HAS_PEN_DATA before the base class builds the view.
        requireArguments().also {
            if (it.getBoolean(HAS_PEN_DATA, false)) {
                setStatsTag(INSULIN_PEN_TAG)
            } else {
                setStatsTag(INSULIN_PUMP_TAG)
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun updateCard(dataSource: HomeDataSource) {
        // Does nothing when arguments are null. The stored type picks which data-source block is
        // read, and the !! calls throw if that block is null.
        arguments?.also {
            when (InsulinType.values()[it.getInt(INSULIN_TYPE)]) {
                InsulinType.PUMP -> {
                    // Only total, bolus and basal are refreshed here, so any Premixed value
                    // already in the Bundle is left unchanged.
                    it.putFloat(TOTAL_INSULIN_NAME, dataSource.insulin!!.averageTotalInsulin)
                    it.putFloat("Bolus", dataSource.insulin!!.averageBolus)
                    it.putFloat("Basal", dataSource.insulin!!.averageBasal)
                    it.putInt(INSULIN_TYPE, InsulinType.PUMP.ordinal)

                    setStatsTag(INSULIN_PUMP_TAG)
                }
                else -> {
                    it.putFloat(TOTAL_INSULIN_NAME, dataSource.croPenInsulin!!.averageTotalInsulin)
                    it.putFloat("Bolus", dataSource.croPenInsulin!!.averageBolus)
                    it.putFloat("Basal", dataSource.croPenInsulin!!.averageBasal)
                    // A null premixed average is stored as 0f, which keeps the OTHER emptiness
                    // check and row hiding working.
                    it.putFloat("Premixed", dataSource.croPenInsulin!!.averagePremixed ?: 0f)

                    it.putInt(INSULIN_TYPE, InsulinType.OTHER.ordinal)

                    setStatsTag(INSULIN_PEN_TAG)
                }
            }

            // Passes the fragment's current view, which is null before onCreateView or after the
            // view is destroyed.
            updateCard(view)
        }
    }

    override fun updateView(view: View?) {
        // An empty card or a missing view leaves the layout untouched.
        if (isCardEmpty || view == null) return

        val insulinType = InsulinType.values()[requireArguments().getInt(INSULIN_TYPE)]
        val showExtendedCard = insulinType == InsulinType.OTHER
        val hasPenData = requireArguments().getBoolean(HAS_PEN_DATA, false)
        val hasPumpData = requireArguments().getBoolean(HAS_PUMP_DATA, false)
        // True when exactly one of the flags is set. For example, pen true and pump false gives a
        // plain "insulin" title, while both true falls through to the type-specific title.
        val onlyOneData = hasPenData xor hasPumpData

        // Unlike updateCard, the tag here follows the HAS_PEN_DATA flag rather than the stored
        // type.
        if (hasPenData) {
            setStatsTag(INSULIN_PEN_TAG)
        } else {
            setStatsTag(INSULIN_PUMP_TAG)
        }

        setHeader(view, getTitle(showExtendedCard, onlyOneData), R.drawable.stats_card_insulin)
        val insulin = view.findViewById<GarvelinTextView>(R.id.insulin)
        val bolusPieChart = view.findViewById<SimplePieChart>(R.id.bolus_pie_chart)
        val bolusText = view.findViewById<GarvelinSingleLineTextView>(R.id.bolus)
        val basalText = view.findViewById<GarvelinSingleLineTextView>(R.id.basal)
        val premixedText = view.findViewById<GarvelinSingleLineTextView>(R.id.premixed)
        val imgInfo = view.findViewById<ImageView>(R.id.imgInfo)
        val container = view.findViewById<LinearLayout>(R.id.container)
        val dataHiddenContainer = view.findViewById<LinearLayout>(R.id.dataHiddenContainer)

        // Only the extended card explains premixed insulin. INVISIBLE, rather than GONE, keeps the
        // icon's space in the header.
        if (showExtendedCard) {
            imgInfo.setOnClickListener { showLegend() }
        } else {
            imgInfo.visibility = View.INVISIBLE
        }

        // With the flag off, a placeholder container replaces the numbers, but the values below
        // are still bound.
        if (statsCardFeatureFlag == FeatureFlag.ENABLED) {
            dataHiddenContainer.visibility = View.GONE
            container.visibility = View.VISIBLE
        } else {
            dataHiddenContainer.visibility = View.VISIBLE
            container.visibility = View.GONE
        }

        val totalInsulinValue = requireArguments().getFloat(TOTAL_INSULIN_NAME)
        // Each amount is formatted with at most one optional decimal; the returned string is also
        // what the length comparison below measures.
        val bolusInsulin = MedicationWithValues.Bolus(
            requireArguments().getFloat("Bolus"),
            InputUtility.formatNumberOneDecimalsOptional(requireArguments().getFloat("Bolus"))
        )

        val basalInsulin = MedicationWithValues.Basal(
            requireArguments().getFloat("Basal"),
            InputUtility.formatNumberOneDecimalsOptional(requireArguments().getFloat("Basal"))
        )
        val premixedInsulin = MedicationWithValues.PreMixed(
            requireArguments().getFloat("Premixed"),
            InputUtility.formatNumberOneDecimalsOptional(requireArguments().getFloat("Premixed"))
        )


        insulin.text = InputUtility.formatNumberOneDecimalsOptional(totalInsulinValue)
        bolusText.text = bolusInsulin.formattedValue
        basalText.text = basalInsulin.formattedValue
        premixedText.text = premixedInsulin.formattedValue

        // The text view with the longest value drives the text size of the others
        listOf(
            Pair(bolusInsulin, bolusText),
            Pair(basalInsulin, basalText),
            Pair(premixedInsulin, premixedText)
        ).sortedByDescending { it.first.formattedValue.length }
            .withIndex()
            .partition{ it.index == 0 }.also { longestValueHolder ->
                val longestValueHolderList = longestValueHolder.first
                val otherHolders = longestValueHolder.second

                longestValueHolderList.firstOrNull()?.let {
                    it.value.second.onTextSizeChangedCallback = {
                        size -> otherHolders.forEach { it.value.second.setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
                    }
                }
        }

        // Premixed only counts on the extended card. For example, a pump card with bolus 0, basal
        // 0 and premixed 5 still hides the chart.
        if (bolusInsulin.value == 0f && basalInsulin.value == 0f && (premixedInsulin.value == 0f || !showExtendedCard)) {
            // Both branches clear the chart first, so repeated updates start from an empty item
            // list.
            bolusPieChart.removeAllItems()
            bolusPieChart.visibility = View.GONE
            val totalInsulinContainer = view.findViewById<View>(R.id.totalInsulinContainer)
            // The Elvis operator keeps the first width seen, so collapsing the container again
            // does not overwrite the original with WRAP_CONTENT.
            defaultTotalInsulinWidth = defaultTotalInsulinWidth ?: totalInsulinContainer.layoutParams.width
            totalInsulinContainer.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            bolusPieChart.removeAllItems()
            bolusPieChart.visibility = View.VISIBLE
            defaultTotalInsulinWidth?.let { width ->
                val totalInsulinContainer = view.findViewById<View>(R.id.totalInsulinContainer)
                // Assigning layoutParams through the setter, rather than only mutating them, makes
                // the view request a new layout with the restored width.
                totalInsulinContainer.layoutParams = totalInsulinContainer.layoutParams.apply { this.width = width }
            }
            bolusPieChart.pieRotation = 140
            // Items are added as bolus, then premixed (extended card only), then basal, starting
            // from the 140 rotation.
            bolusPieChart.addItem(bolusInsulin.value, ContextCompat.getColor(requireContext(), com.garvelin.logbook.R.color.insulinBolus))

            if (showExtendedCard) {
                bolusPieChart.addItem(premixedInsulin.value, ContextCompat.getColor(requireContext(), com.garvelin.logbook.R.color.insulinPremixed))
            }

            bolusPieChart.addItem(basalInsulin.value, ContextCompat.getColor(requireContext(), com.garvelin.logbook.R.color.insulinBasal))
        }

        // For the OTHER card each zero-valued row is hidden and each non-zero row is shown.
        if (showExtendedCard) {
            if (basalInsulin.value == 0f) {
                view.findViewById<View>(R.id.basalContainer).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.basalContainer).visibility = View.VISIBLE
            }
            if (bolusInsulin.value == 0f) {
                view.findViewById<View>(R.id.bolusContainer).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.bolusContainer).visibility = View.VISIBLE
            }
            if (premixedInsulin.value == 0f) {
                view.findViewById<View>(R.id.premixedContainer).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.premixedContainer).visibility = View.VISIBLE
            }
        } else {
            // Pump cards always hide the premixed row; bolus and basal rows keep whatever
            // visibility the layout or an earlier update gave them.
            view.findViewById<View>(R.id.premixedContainer).visibility = View.GONE
        }
    }

    @StringRes
    private fun getTitle(showExtendedCard: Boolean, onlyOneData: Boolean): Int =
        if (onlyOneData) {
            R.string.insulin
        } else if (showExtendedCard) {
            R.string.insulin_card_other
        } else {
            R.string.insulin_card_pump
        }

    override val cardLayout: Int get() {
        return R.layout.fragment_insulin_card
    }

    companion object {

        const val HAS_PUMP_DATA = "hasPumpData"
        const val HAS_PEN_DATA = "hasPenData"

        const val INSULIN_PUMP_TAG = "insulinPump"
        const val INSULIN_PEN_TAG = "insulinPen"

        private const val INSULIN_TYPE = "insulinType"
        private const val TOTAL_INSULIN_NAME = "totalInsulin"

        /**
         * Holds only the keys common to both card types; the type and Premixed entries are added
         * by each factory.
         */
        private fun getDefaultBundle(totalInsulin: Float, bolus: Float, basal: Float): Bundle {
            val extras = Bundle()
            extras.putFloat(TOTAL_INSULIN_NAME, totalInsulin)
            extras.putFloat("Bolus", bolus)
            extras.putFloat("Basal", basal)
            return extras
        }

        /**
         * No Premixed key is written, so reads of it return 0f. HAS_PEN_DATA and HAS_PUMP_DATA are
         * not set by either factory and default to false.
         */
        fun newInstance(totalInsulin: Float, bolus: Float, basal: Float): InsulinCardFragment {
            val fragment = InsulinCardFragment()
            fragment.arguments = getDefaultBundle(totalInsulin, bolus, basal).apply {
                putInt(INSULIN_TYPE, InsulinType.PUMP.ordinal)
            }
            return fragment
        }

        /**
         * Marks the card as OTHER, which enables the premixed row, the premixed slice and the
         * legend dialog.
         */
        fun newInstance(totalInsulin: Float, bolus: Float, basal: Float, premixed: Float): InsulinCardFragment {
            val fragment = InsulinCardFragment()
            fragment.arguments = getDefaultBundle(totalInsulin, bolus, basal).apply {
                putFloat("Premixed", premixed)
                putInt(INSULIN_TYPE, InsulinType.OTHER.ordinal)
            }
            return fragment
        }
    }
}
