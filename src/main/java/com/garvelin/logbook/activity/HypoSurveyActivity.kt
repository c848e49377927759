/*
 * Runs a paged survey for one low-glucose event in a view pager that the user cannot swipe. It has
 * three question screens (symptoms, causes, treatment), an optional start page and a summary page.
 * onCreate reads the event and flags from the intent extras, builds the three screen models, and
 * installs an inner pager adapter that turns each position into a start, question or summary
 * fragment. All navigation goes through goToPage, which keeps the page in range and records in a
 * shared static flag whether the move was a back move. In summary-only mode the stored bitmasks
 * are pushed into the screen adapters before the summary opens; saveSurvey goes the other way,
 * turning selections and comments back into bitmasks on the event and writing it through the
 * database helper.
 */
package com.garvelin.logbook.activity

import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.garvelin.data.gkmodels.GKHypoEvent
import com.garvelin.library.ui.MultiselectGridView.MultiselectCellItem.ShowPromptState
import com.garvelin.library.ui.NonSwipeableViewPager
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.HypoSurveyAdapter
import com.garvelin.logbook.fragment.HypoSurveyScreenFragment
import com.garvelin.logbook.fragment.HypoSurveyStartFragment
import com.garvelin.logbook.fragment.HypoSurveySummaryFragment
import com.garvelin.logbook.survey.HypoSurveyAdapterFactory
import com.garvelin.logbook.survey.HypoSurveyCellItem
import com.garvelin.logbook.survey.HypoSurveyMapper
import com.garvelin.logbook.survey.HypoSurveyScreen
import com.garvelin.logbook.survey.HypoSurveyScreen.HypoSurveyScreenMode
import com.garvelin.logbook.survey.HypoSurveyTreatmentScreen
import com.garvelin.logbook.ui.HypoSummarySegmentView.SummarySegmentViewListener
import com.garvelin.logbook.ui.HypoSurveyCellItemView
import com.garvelin.util.Logging
import java.sql.SQLException
import org.json.JSONArray
import org.json.JSONObject

class HypoSurveyActivity : LogbookBaseActivity() {

    companion object {

        /**
         * Indices into screens, not pager positions; a screen's pager position is its index plus
         * initialScreen.
         */
        private const val PAGE_SYMPTOMS = 0
        private const val PAGE_CAUSES = 1
        private const val PAGE_TREATMENTS = 2

        const val TAG_SYMPTOMS = "symptoms"
        const val TAG_CAUSES = "causes"
        const val TAG_TREATMENT = "treatment"
        /**
         * Companion static, so one value is shared by every instance. goToPage sets it on each
         * accepted move: true for moves from decrementPager, the segment listener and the
         * edit-mode back path, false for advancePager and onCreate.
         */
        @JvmField
        var sBackPressed = false

        /**
         * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds, which joins the pager
         * view id and the item id. The item id defaults to the position, so this finds the
         * fragment at a position without keeping references to it.
         */
        private fun makeFragmentName(position: Int): String {
            return "android:switcher:${R.id.viewPager}:$position"
        }
    }

    /**
     * Pager position of the summary page: 3 by default, raised to 4 in onCreate when a start page
     * takes position 0.
     */
    @JvmField
    var pageSummary = PAGE_TREATMENTS + 1

    private val screens = ArrayList<HypoSurveyScreen>()
    /**
     * FIRST_TIME for the normal forward pass. EDIT after a summary segment is tapped, until the
     * next move to the summary resets it.
     */
    @JvmField
    var mode: HypoSurveyScreenMode? = null

    private var summarySegmentListener: SummarySegmentViewListener? = null

    private lateinit var viewPager: NonSwipeableViewPager
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter
    /**
     * 1 when the event has more than one reading. That puts a start page at pager position 0 and
     * shifts every screen one position right; otherwise 0.
     */
    private var initialScreen = 0
    private var isEditMode = false
    /**
     * Read from the intent extras. When true, onCreate fills the screens from the stored event and
     * opens on the summary, and back from the summary leaves the activity.
     */
    var isSummaryOnly = false
        private set

    var hypo: GKHypoEvent? = null
        private set

    /**
     * Steps one page back as a back move. It returns false on page 0 so onBackPressed can hand
     * over to the system instead.
     */
    private fun decrementPager(): Boolean {
        val currentItem = viewPager.currentItem
        return if (currentItem > 0) {
            goToPage(currentItem - 1, true)
            true
        } else {
            false
        }
    }

    /**
     * Turns the stored causes bitmask into descriptions: a set bit i means the cause at index i is
     * listed, so a mask of 5 (bits 0 and 2) lists the first and third causes. A null event reads
     * as mask 0. "Other" is appended when the causes comment is non-empty.
     */
    private fun getCausesList(): List<String> {
        val causesList: MutableList<String> = ArrayList()
        val causes = HypoSurveyMapper.getNumberOfCauses()
        for (i in 0 until causes) {
            // 1 shl i is computed as an Int and then widened, so only indices below 31 give
            // distinct bits.
            if ((hypo?.causes ?: 0L) and (1 shl i).toLong() != 0L) {
                val `val` = HypoSurveyMapper.mapCauseIndexToValue(i)
                val causeItem = HypoSurveyMapper.mapCauseValueToItem(`val`, this, null)
                causesList.add(causeItem.descrption)
            }
        }
        if (!hypo?.causesComment.isNullOrEmpty()) {
            causesList.add("Other")
        }
        return causesList
    }

    /**
     * Builds the cells the summary page shows for one screen, starting from the adapter's selected
     * items. A non-empty comment adds a selected "other" cell, filled through the same adapter
     * helper as regular cells. The treatment screen instead asks its model for selected items with
     * the note drawable overlaid. When assistance was needed, it appends an assistance cell
     * followed by the selected assistance items.
     */
    private fun getSummaryForScreen(screenIndex: Int): ArrayList<HypoSurveyCellItemView> {
        return if (screenIndex == PAGE_TREATMENTS) {
            // Decoded on every call and passed to the treatment screen as the overlay image.
            val drawable = BitmapFactory.decodeResource(resources, R.drawable.hypo_smallnote)
            val treatmentScreen = screens[screenIndex] as HypoSurveyTreatmentScreen
            val views = treatmentScreen.getSelectedItemsWithOverlays(this, drawable)
            val comment = treatmentScreen.comment
            if (!comment.isNullOrEmpty()) {
                val itemView = HypoSurveyCellItemView(this)
                val items = HypoSurveyMapper.mapTreatmentValueToItem(GKHypoEvent.TREATMENTS_OTHER, this, null)
                items.isSelected = true
                HypoSurveyAdapter.fillCellItemView(this, itemView, items)
                views.add(itemView)
            }
            // The assistance cell is built by hand rather than from a mapped item, with its own
            // icon, text and the bgVeryHigh colour. The assistance choices follow it only when
            // this flag is set.
            if (treatmentScreen.didYouRequireAssistance) {
                val itemView = HypoSurveyCellItemView(this)
                val icon = BitmapFactory.decodeResource(itemView.resources, R.drawable.hypo_assistance_selected)
                itemView.setImage(icon)
                itemView.setText(itemView.resources.getString(R.string.hypo_assistance))
                itemView.setTextColor(ContextCompat.getColor(this, R.color.bgVeryHigh))
                views.add(itemView)
                views.addAll(treatmentScreen.assistanceAdapter.selectedItems)
            }
            views
        } else {
            val screen = screens[screenIndex]
            val views = screen.adapter.selectedItems
            val comment = screen.comment
            if (!comment.isNullOrEmpty()) {
                val itemView = HypoSurveyCellItemView(this)
                val item = if (screenIndex == PAGE_CAUSES) {
                    HypoSurveyMapper.mapCauseValueToItem(GKHypoEvent.CAUSES_OTHER, this, null)
                } else {
                    HypoSurveyMapper.mapSymptomValueToItem(GKHypoEvent.SYMPTOMS_OTHER, this, null)
                }
                item.isSelected = true
                HypoSurveyAdapter.fillCellItemView(this, itemView, item)
                views.add(itemView)
            }
            views
        }
    }

    /**
     * Same decoding as getCausesList, applied to the symptoms bitmask and symptoms comment.
     */
    private fun getSymptomsList(): List<String> {
        val symptomsList: MutableList<String> = ArrayList()
        val symptoms = HypoSurveyMapper.getNumberOfSymptoms()
        for (i in 0 until symptoms) {
            val isFlagged = (hypo?.symptoms ?: 0L) and (1 shl i).toLong() != 0L
            if (isFlagged) {
                val `val` = HypoSurveyMapper.mapSymptomIndexToValue(i)
                val symptomItem = HypoSurveyMapper.mapSymptomValueToItem(`val`, this, null)
                symptomsList.add(symptomItem.descrption)
            }
        }
        if (!hypo?.symptomsComment.isNullOrEmpty()) {
            symptomsList.add("Other")
        }
        return symptomsList
    }

    /**
     * Tests one bit more than the treatment and assistance counts together, and maps each set bit
     * value straight to a treatment item with no index-to-value step. For example, 5 treatments
     * and 3 assistances test bits 0 to 8. A non-empty assistance comment adds a fixed label.
     */
    private fun getTreatmentsList(): List<String> {
        val treatmentsList: MutableList<String> = ArrayList()
        val index =
            HypoSurveyMapper.getNumberOfTreatments() + HypoSurveyMapper.getNumberOfAssistances() + 1
        for (i in 0 until index) {
            val treatmentVal = (1 shl i).toLong()
            if ((hypo?.treatments ?: 0L) and treatmentVal != 0L) {
                treatmentsList.add(
                    HypoSurveyMapper.mapTreatmentValueToItem(treatmentVal, this, null).descrption
                )
            }
        }
        if (!hypo?.requiredAssistanceComment.isNullOrEmpty()) {
            treatmentsList.add("Required Assistance Comment")
        }
        return treatmentsList
    }

    private fun logHypoMixpanelEvent() {
        val symptomsList = getSymptomsList()
        val causesList = getCausesList()
        val treatmentsList = getTreatmentsList()
        JSONObject()
        JSONArray(symptomsList)
        JSONArray(causesList)
        JSONArray(treatmentsList)
    }

    /**
     * Pushes the stored causes bitmask and comment into the causes screen, so the summary and
     * later edits start from the saved answers; bit i selects adapter item i directly. Index 7
     * goes to disableOtherItems with that item's selection and is also the causes break index in
     * onBackPressed, so the two must change together.
     */
    private fun markCausesViews() {
        with(screens[PAGE_CAUSES].adapter) {
            val items = getItems()
            for (i in 0 until HypoSurveyMapper.getNumberOfCauses()) {
                val `val` = (1 shl i).toLong()
                if ((hypo?.causes ?: 0L) and `val` != 0L) {
                    (items[i] as HypoSurveyCellItem).isSelected = true
                }
            }
            screens[PAGE_CAUSES].comment = hypo?.causesComment
            disableOtherItems(
                7,
                (items[7] as HypoSurveyCellItem).isSelected
            )
        }
    }

    /**
     * Symptoms counterpart of markCausesViews; here 18 is the index shared with onBackPressed.
     */
    private fun markSymptomsViews() {
        with(screens[PAGE_SYMPTOMS].adapter) {
            val items = getItems()
            for (i in 0 until HypoSurveyMapper.getNumberOfSymptoms()) {
                val `val` = (1 shl i).toLong()
                if ((hypo?.symptoms ?: 0L) and `val` != 0L) {
                    (items[i] as HypoSurveyCellItem).isSelected = true
                }
            }
            screens[PAGE_SYMPTOMS].comment = hypo?.symptomsComment
            val otherItem = (items[18] as HypoSurveyCellItem)
            disableOtherItems(
                18,
                otherItem.isSelected
            )
        }
    }

    /**
     * Restores the treatment screen from the stored mask: bit i selects item i. The five treatment
     * values named in the when also get their matching saved comment back as prompt input. Index 4
     * plays the part that 7 and 18 play on the other screens.
     */
    private fun markTreatmentsViews() {
        (screens[PAGE_TREATMENTS] as HypoSurveyTreatmentScreen).adapter.run {
            val items = getItems()
            val numberOfTreatments = HypoSurveyMapper.getNumberOfTreatments()
            for (i in 0 until numberOfTreatments) {
                val treatmentVal: Long = (1 shl i).toLong()
                if ((hypo?.treatments ?: 0L) and treatmentVal != 0L) {
                    val treatmentItem = (items[i] as HypoSurveyCellItem).apply {
                        isSelected = true
                    }
                    when (treatmentVal) {
                        GKHypoEvent.TREATMENTS_OTHER -> treatmentItem.setPromptInput(hypo?.treatmentsComment)
                        GKHypoEvent.TREATMENTS_JUICE -> treatmentItem.setPromptInput(hypo?.juiceComment)
                        GKHypoEvent.TREATMENTS_FOOD -> treatmentItem.setPromptInput(hypo?.foodComment)
                        GKHypoEvent.TREATMENTS_GLUCOSE_TABLET -> treatmentItem.setPromptInput(
                            hypo?.glucoseTabletComment
                        )

                        GKHypoEvent.TREATMENTS_GLUCOSE_GEL -> treatmentItem.setPromptInput(hypo?.glucoseGelComment)
                    }
                }
            }
            screens[PAGE_TREATMENTS].comment = hypo?.treatmentsComment
            disableOtherItems(
                4,
                (items[4] as HypoSurveyCellItem).isSelected
            )

            // Kotlin's shl binds looser than +, so this tests bit numberOfTreatments + 1; with 5
            // treatments that is 1 shl 6 = 64. When it is set, the assistance flag and its comment
            // are restored.
            if ((hypo?.treatments ?: 0L) and (1 shl numberOfTreatments + 1).toLong() != 0L) {
                (screens[PAGE_TREATMENTS] as HypoSurveyTreatmentScreen).apply {
                    didYouRequireAssistance = true
                    anythingElse = hypo?.requiredAssistanceComment
                }
            }

            val assistanceItems = (screens[PAGE_TREATMENTS] as HypoSurveyTreatmentScreen)
                .assistanceAdapter.items
            // Assistance choice i is read from bit i + numberOfTreatments + 2; with 5 treatments
            // the first choice is bit 7 (value 128). Each item is set or cleared, not only set.
            for (i in 0 until HypoSurveyMapper.getNumberOfAssistances()) {
                val isSelected =
                    (hypo?.treatments ?: 0L) and (1 shl i + numberOfTreatments + 1 + 1).toLong() != 0L
                (assistanceItems[i] as HypoSurveyCellItem).isSelected = isSelected
            }
        }
    }

    /**
     * Moves one page forward. On the summary the target is lastDotPosition, which goToPage
     * rejects, so the pager stays put.
     */
    fun advancePager() {
        with(viewPager) {
            if (currentItem < lastDotPosition) {
                goToPage(currentItem + 1, false)
            }
        }
    }

    /**
     * On each ACTION_DOWN, the fragment on the current page checks the touch against its text
     * field focus before normal dispatch. The event is always passed on, so views still receive
     * it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val name = makeFragmentName(viewPager.currentItem)
        val screenFragment = supportFragmentManager.findFragmentByTag(name)
        if (screenFragment is HypoSurveyScreenFragment && ev.action == MotionEvent.ACTION_DOWN) {
            screenFragment.checkEditTextFocus(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun getCausesSummary(): ArrayList<HypoSurveyCellItemView> = getSummaryForScreen(PAGE_CAUSES)

    /**
     * Both properties report the page count, the same value the pager adapter's getCount returns.
     */
    val progressPositions: Int get() = lastDotPosition

    val screenCount: Int get() = lastDotPosition

    /**
     * Created once and cached, so all summary segments share one listener. The tag must be a
     * String or the cast throws, and unknown tags do nothing. A known tag switches to EDIT and
     * jumps to that screen shifted by initialScreen, so with a start page the causes tag opens
     * position 2.
     */
    fun getSegmentListener(): SummarySegmentViewListener {
        if (summarySegmentListener == null) {
            summarySegmentListener = SummarySegmentViewListener { viewTag ->
                val page = when (viewTag as String) {
                    TAG_SYMPTOMS -> PAGE_SYMPTOMS
                    TAG_CAUSES -> PAGE_CAUSES
                    TAG_TREATMENT -> PAGE_TREATMENTS
                    else -> -1
                }
                if (page != -1) {
                    mode = HypoSurveyScreenMode.EDIT
                    goToPage(page + initialScreen, true)
                }
            }
        }
        return summarySegmentListener!!
    }

    fun getSymptomsSummary(): ArrayList<HypoSurveyCellItemView> = getSummaryForScreen(PAGE_SYMPTOMS)

    fun getTreatmentsSummary(): ArrayList<HypoSurveyCellItemView> = getSummaryForScreen(PAGE_TREATMENTS)

    /**
     * Accepts only positions 0 to pageSummary and silently ignores all others. Reaching the
     * summary always resets mode to FIRST_TIME, which ends any edit pass. The static back flag is
     * set before the pager moves.
     */
    fun goToPage(page: Int, pressedBack: Boolean) {
        if (page in 0..pageSummary) {
            if (page == pageSummary) {
                mode = HypoSurveyScreenMode.FIRST_TIME
            }
            sBackPressed = pressedBack
            viewPager.currentItem = page
        }
    }

    /**
     * In summary-only mode, back from the summary leaves at once. In EDIT mode, the current screen
     * applies its edit indices with its break index and returns to the summary. EDIT is set here
     * only by the segment listener on a screen page, and any move to the summary clears it.
     * Otherwise back steps one page, or leaves from page 0.
     */
    override fun onBackPressed() {
        val currentItem = viewPager.currentItem
        if (!isSummaryOnly || currentItem != pageSummary) {
            if (mode == HypoSurveyScreenMode.EDIT) {
                val index = currentItem - initialScreen
                val breakIndex = when (index) {
                    PAGE_SYMPTOMS -> 18
                    PAGE_CAUSES -> 7
                    PAGE_TREATMENTS -> 4
                    else -> -1
                }
                screens[index].applyEditIndices(breakIndex)
                goToPage(pageSummary, true)
            } else if (!decrementPager()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Order matters. The extras must be read before the screens are built so progress positions
     * include the start-page offset. The screens must exist before the pager adapter creates
     * fragments from them. setContentView must come before the pager view is looked up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        intent?.extras?.run {
            // With no extras, hypo stays null and every mask reads as 0, so nothing is
            // preselected.
            hypo = get("hypoSurveyHypoEvent") as GKHypoEvent?
            isSummaryOnly = getBoolean("hypoSurveySummaryOnly")
            isEditMode = hypo?.isSurveyFilled == true
            // For example, readingsCount 2 gives initialScreen 1 and pageSummary 4: start 0,
            // symptoms 1, causes 2, treatment 3, summary 4, and lastDotPosition 5.
            initialScreen = if ((hypo?.readingsCount ?: 0) > 1) 1 else 0
            if (initialScreen == 1) pageSummary++
        }

        mode = HypoSurveyScreenMode.FIRST_TIME

        screens.add(
            HypoSurveyScreen(
                R.string.symptoms,
                R.string.symptoms_subtitle,
                HypoSurveyAdapterFactory.createSymptomsAdapter(this),
                "${resources.getString(R.string.symptoms)}?",
                resources.getString(R.string.symptoms_tooltip)
            )
        )

        screens.add(
            HypoSurveyScreen(
                R.string.causes,
                R.string.causes_subtitle,
                HypoSurveyAdapterFactory.createCausesAdapter(this),
                "${resources.getString(R.string.causes)}?",
                resources.getString(R.string.causes_tooltip)
            )
        )

        screens.add(
            HypoSurveyTreatmentScreen(
                R.string.treatment,
                R.string.treatment_subtitle,
                HypoSurveyAdapterFactory.createTreatmentAdapter(this),
                HypoSurveyAdapterFactory.createTreatmentAssistanceAdapter(this),
                "${resources.getString(R.string.treatment)}?",
                resources.getString(R.string.treatments_tooltip)
            )
        )

        // Progress positions count from 1 and skip past the start page; with initialScreen 1,
        // symptoms is 2, causes 3 and treatment 4.
        screens.forEachIndexed { index, screen ->
            screen.progressPosition = index + initialScreen + 1
        }

        logger = Logging.getLoggerForThisClass()
        setContentView(R.layout.hypo_survey_root)

        with(supportFragmentManager) {
            viewPager = findViewById(R.id.viewPager)
            // The adapter gets the activity's fragment manager, the receiver of the surrounding
            // with block.
            sectionsPagerAdapter = SectionsPagerAdapter(this)
            viewPager.adapter = sectionsPagerAdapter
        }

        // The mark steps need the adapters built above, and the jump to the summary comes only
        // after they run.
        if (isSummaryOnly) {
            markSymptomsViews()
            markCausesViews()
            markTreatmentsViews()
            goToPage(pageSummary, false)
        }
    }

    /**
     * Reached only for touches no view consumed. A visible tooltip on the current screen fragment
     * is hidden and the touch consumed; otherwise false is returned without calling the
     * superclass.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val name = makeFragmentName(viewPager.currentItem)
        val screenFragment = supportFragmentManager.findFragmentByTag(name)
        if (screenFragment is HypoSurveyScreenFragment) {
            if (screenFragment.isVisible && screenFragment.isTooltipVisible) {
                screenFragment.hideTooltip()
                return true
            }
        }
        return false
    }

    /**
     * Rebuilds the three masks on the event from the current selections. Each screen is written
     * only when its adapter owner exists and the event is not null. A non-empty comment is stored
     * and forces that screen's OTHER flag; an empty one sets the stored comment to null.
     */
    fun saveSurvey() {
        if (screens[PAGE_SYMPTOMS].adapter.owner != null && hypo != null) {
            with(hypo!!) {
                clearSymptomsComments()
                with(screens[PAGE_SYMPTOMS].adapter.owner.selectedIndices) {
                    // Reset to 0 first, so the mask holds exactly the current selections. Each
                    // selected index is mapped to its flag value and ORed in.
                    hypo?.symptoms = 0L
                    forEach {
                        val `val` = HypoSurveyMapper.mapSymptomIndexToValue(it)
                        hypo?.run { this.symptoms = this.symptoms or `val` }
                    }
                }
                with(screens[PAGE_SYMPTOMS].comment) {
                    if (!isNullOrEmpty()) {
                        hypo?.run {
                            symptomsComment = this@with
                            this.symptoms = this.symptoms or GKHypoEvent.SYMPTOMS_OTHER
                        }
                    } else {
                        hypo?.symptomsComment = null
                    }
                }
            }
        }

        if (screens[PAGE_CAUSES].adapter.owner != null && hypo != null) {
            with(hypo!!) {
                clearCausesComments()
                with(screens[PAGE_CAUSES].adapter.owner.selectedIndices) {
                    hypo?.causes = 0L
                    forEach {
                        val `val` = HypoSurveyMapper.mapCauseIndexToValue(it)
                        hypo?.run { this.causes = this.causes or `val` }
                    }
                }
                with(screens[PAGE_CAUSES].comment) {
                    if (!isNullOrEmpty()) {
                        hypo?.run {
                            causesComment = this@with
                            this.causes = this.causes or GKHypoEvent.CAUSES_OTHER
                        }
                    } else {
                        hypo?.causesComment = null
                    }
                }
            }
        }

        // The treatment model carries the extra assistance state, so the screen is cast to the
        // subclass here.
        with(screens[PAGE_TREATMENTS] as HypoSurveyTreatmentScreen) {
            if (adapter.owner != null && hypo != null) {
                with(hypo!!) {
                    clearTreatmentsComments()
                    with(adapter.owner.selectedIndices) {
                        hypo?.treatments = 0L
                        forEach {
                            val `val` = HypoSurveyMapper.mapTreatmentIndexToValue(it)
                            hypo?.run { treatments = treatments or `val` }
                            (adapter.items[it] as HypoSurveyCellItem).run {
                                // Only items whose prompt is shown pass their prompt text on. The
                                // treatment value picks the comment field, and values outside the
                                // four listed carry no prompt text.
                                if (showPromptState == ShowPromptState.YES) {
                                    promptInput.run {
                                        when (`val`) {
                                            GKHypoEvent.TREATMENTS_JUICE -> hypo?.juiceComment = this
                                            GKHypoEvent.TREATMENTS_FOOD -> hypo?.foodComment = this
                                            GKHypoEvent.TREATMENTS_GLUCOSE_TABLET -> hypo?.glucoseTabletComment =
                                                this

                                            GKHypoEvent.TREATMENTS_GLUCOSE_GEL -> hypo?.glucoseGelComment =
                                                this
                                        }
                                    }
                                }
                            }
                        }
                    }
                    with(comment) {
                        if (!isNullOrEmpty()) {
                            hypo?.treatmentsComment = this
                            hypo?.treatments = treatments or GKHypoEvent.TREATMENTS_OTHER
                        } else {
                            hypo?.treatmentsComment = null
                        }
                    }
                    // Assistance data is written only when the flag is set. Each selected
                    // assistance index is offset by the treatment count before mapping, so with 5
                    // treatments assistance choice 0 maps through treatment index 5.
                    if (didYouRequireAssistance) {
                        hypo?.treatments = treatments or GKHypoEvent.TREATMENTS_REQUIRED_ASSISTANCE
                        hypo?.requiredAssistanceComment = anythingElse
                        with(assistanceAdapter.owner.selectedIndices) {
                            forEach {
                                hypo?.run {
                                    treatments = treatments or
                                            HypoSurveyMapper.mapTreatmentIndexToValue(HypoSurveyMapper.getNumberOfTreatments() + it)
                                }
                            }
                        }
                    }
                }
            }
        }

        // The activity finishes only when the write succeeds. If it throws, the stack trace is
        // printed and the activity stays open with the edits kept.
        try {
            databaseHelper.createOrUpdate(this@HypoSurveyActivity, hypo)
            logHypoMixpanelEvent()
            finish()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * One past the summary position, so it is also the number of pages: 4 normally, 5 with a start
     * page.
     */
    val lastDotPosition: Int get() = pageSummary + 1

    /**
     * Builds each page's fragment from its position. FragmentPagerAdapter tags them in
     * makeFragmentName's format, which is how the touch handlers find the current one.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {

        override fun getCount(): Int = lastDotPosition

        override fun getItem(position: Int): Fragment {
            return if (initialScreen == 1 && position == 0) {
                HypoSurveyStartFragment()
            } else if (position < pageSummary) {
                val fragment = HypoSurveyScreenFragment()
                // Subtracting initialScreen turns a pager position into a screens index; with a
                // start page, position 2 yields the causes screen, passed as a serializable
                // argument.
                val screen = screens[position - initialScreen]
                val screenArgs = Bundle().apply {
                    putSerializable("hypoSurveyScreen", screen)
                }
                fragment.arguments = screenArgs
                fragment
            } else {
                HypoSurveySummaryFragment()
            }
        }
    }
}
