/*
 * Shows one step of a hypo survey inside the survey activity's pager, as a single fragment that
 * serves both the plain screens and the treatment screen. The screen model arrives in the
 * arguments, fills the layout in onCreateView, and receives the user's comment (and, for
 * treatment, the assistance answers) when the action button is pressed. The action button stays
 * disabled until the grid, the comment or the assistance toggle gives an answer. The assistance
 * toggle and the "anything else" field are kept in companion fields, so other code can push saved
 * treatment state into whichever treatment view currently exists.
 */
package com.garvelin.logbook.fragment

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.ToggleButton

import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.MultiselectGridView
import com.garvelin.library.ui.ProgressDotControl
import com.garvelin.library.ui.ScrollableTouchInterceptRelativeLayout
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HypoSurveyActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.survey.HypoSurveyScreen
import com.garvelin.logbook.survey.HypoSurveyTreatmentScreen

import app.preferences.AppPreferences

/**
 * Expects its arguments to hold a serialized screen under "hypoSurveyScreen"; without them the
 * screen stays null and the views are inflated but not filled.
 */
class HypoSurveyScreenFragment : HypoSurveyAbstractFragment() {
    private lateinit var btnTooltip: Button
    private lateinit var relTooltip: ScrollableTouchInterceptRelativeLayout
    private lateinit var lblTooltipTitle: GarvelinTextView
    private lateinit var lblTooltipText: GarvelinTextView
    /**
     * Set once in onCreate from the runtime type of the screen, and picks both the layout and
     * every treatment-only branch below.
     */
    private var isTreatmentScreen = false
    private lateinit var actionButton: Button
    private lateinit var title: GarvelinTextView
    private lateinit var subText: GarvelinTextView
    private lateinit var gridView: MultiselectGridView
    private lateinit var txtComment: EditText
    private lateinit var progressDots : ProgressDotControl
    private lateinit var scrollView : ScrollView

    /**
     * Shared with the survey activity through serialization; the fields written here (comment,
     * anythingElse, didYouRequireAssistance) are the fragment's output.
     */
    private var screen: HypoSurveyScreen? = null
    /**
     * Readable from outside so a caller can find out whether a tap should first dismiss the
     * tooltip.
     */
    var isTooltipVisible: Boolean = false
        private set

    /**
     * We have the assistance grid and the description box only in treatment screen.
     */
    private var assistanceGrid : MultiselectGridView? = null

    /**
     * Works only while some view of the activity holds focus, because the keyboard is closed
     * through that view's window token; with no focus it does nothing.
     */
    private fun hideKeyboard() {
        val focus = activity?.currentFocus
        if (focus != null) {
            val inputManager = (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    as InputMethodManager
            inputManager.hideSoftInputFromWindow(focus.windowToken, 0)
        }
    }

    private fun regulateActionButtonEnabled(todo: Boolean) {
        var isEnabled: Boolean
        if (todo) { // Called once the view has been filled from the screen
            if (isTreatmentScreen) {
                if (gridView.selectedIndices.isEmpty()) {
                        if (txtComment.text.toString().isNotEmpty()) {
                            isEnabled = true
                        } else {
                            // If didn't selected anything in the actions grid, but do you require assistance is on,
                            // it's possible to continue.
                            val hypoSurveyTreatmentScreen = screen as HypoSurveyTreatmentScreen?
                            isEnabled =
                                hypoSurveyTreatmentScreen?.didYouRequireAssistance == true
                        }
                } else {
                    isEnabled = true
                }
                actionButton.isEnabled = isEnabled
            } else {
                if (gridView.selectedIndices.isEmpty()) {
                    isEnabled = txtComment.text.toString().isNotEmpty()
                } else isEnabled = true
                actionButton.isEnabled = isEnabled
            }
        } else { // Called when the user changes the selection, the text or the toggle
            if (isTreatmentScreen) {
                if (gridView.selectedIndices.isEmpty())  {
                        if (txtComment.text.toString().isNotEmpty()) {
                            isEnabled = true
                        } else {
                            // If didn't selected anything in the actions grid, but do you require assistance is on,
                            // it's possible to continue.
                            isEnabled = tgbDidYouRequireAssistance?.isChecked == true
                        }
                } else isEnabled = true

                actionButton.isEnabled = isEnabled
            } else {
                if (gridView.selectedIndices.isEmpty()) isEnabled =
                    txtComment.text.toString().isNotEmpty()
                else isEnabled = true
                actionButton.isEnabled = isEnabled
            }
        }
    }

    /**
     * Meant to be fed raw touch events from outside: a tap whose raw coordinates lie outside the
     * focused field's on-screen rectangle takes the focus away and closes the keyboard, e.g. a tap
     * at y=900 while the field spans y=400..520.
     */
    fun checkEditTextFocus(event: MotionEvent) {
        if (txtComment.isFocused) {
            val outRect = Rect()
            txtComment.getGlobalVisibleRect(outRect)
            if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                txtComment.clearFocus()
                hideKeyboard()
            }
        }
        // Only the treatment layout has the second text field, and the shared reference may be
        // null once its view is destroyed.
        if(isTreatmentScreen){
            txtAnythingElse?.let {
                if (it.isFocused) {
                    val outRect = Rect()
                    it.getGlobalVisibleRect(outRect)
                    if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        it.clearFocus()
                        hideKeyboard()
                    }
                }
            }
        }
    }

    /**
     * Does the same as tapping the tooltip overlay, but it can be called from outside; it needs
     * the fragment to be attached, because it reads colors from the activity.
     */
    fun hideTooltip() {
        isTooltipVisible = false
        relTooltip.visibility = View.GONE
        btnTooltip.setTextColor(activity!!.resources.getColor(R.color.onSurfacePrimary))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val bundle = arguments!!
            // A HypoSurveyTreatmentScreen also passes the cast in the else branch, so it has to be
            // tested first to set the treatment flag.
            val tempHypoSurveyScreenObject = bundle.getSerializable("hypoSurveyScreen")
            if (tempHypoSurveyScreenObject is HypoSurveyTreatmentScreen) {
                isTreatmentScreen =  true
                screen = tempHypoSurveyScreenObject
            } else {
                isTreatmentScreen =  false
                screen = tempHypoSurveyScreenObject as HypoSurveyScreen
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Stored in the base class, and used later for the mode, the progress positions and page
        // navigation.
        hypoSurveyActivity = activity as HypoSurveyActivity?
        val isTreatmentScreen: Boolean = isTreatmentScreen
        // Both layouts must contain the shared ids looked up below; the treatment layout adds the
        // toggle, the assistance grid and the second text field.
        val rootView = inflater.inflate(if(isTreatmentScreen)R.layout.hypo_survey_treatment_screen_fragment else R.layout.hypo_survey_screen_fragment, null)

        // fill header
        val linHypoSurveyHeader: View? =
            rootView.findViewById(R.id.linHypoSurveyHeader)
        // The header is optional, so fillHeader runs only if the layout has one.
        if (null != linHypoSurveyHeader) {
            fillHeader(rootView, false)
        }

        // tooltips
        relTooltip = rootView.findViewById(R.id.relTooltip)
        // Tapping the tooltip overlay hides it and restores the button's normal text color, so the
        // color shows the open or closed state.
        val onClickListener: View.OnClickListener = View.OnClickListener()  {
            // Handle clicks on the RelativeLayout
            isTooltipVisible = false
            relTooltip.visibility = View.GONE
            btnTooltip.setTextColor(
                rootView.context.resources.getColor(
                    R.color.onSurfacePrimary
                )
            )
        }
        relTooltip.setOnClickListener (onClickListener)
        lblTooltipTitle = rootView.findViewById(R.id.lblTooltipTitle)
        lblTooltipText = rootView.findViewById(R.id.lblTooltipText)

        scrollView = rootView.findViewById(R.id.scvScroll)
        btnTooltip = rootView.findViewById(R.id.btnTooltip)
        // Showing the tooltip switches the button text to the background color, and the overlay
        // listener above undoes this.
        btnTooltip.setOnClickListener {
            isTooltipVisible = true
            relTooltip.visibility = View.VISIBLE
            btnTooltip.setTextColor(
                rootView.context.resources.getColor(
                    R.color.surfaceBackgroundPrimary
                )
            )
        }

        // set title, subtitle, etc... of the screen
        title = rootView.findViewById(R.id.title_text)
        subText = rootView.findViewById(R.id.sub_text)
        gridView = rootView.findViewById(R.id.multiselect_grid)

        // set a listener to see for data changes
        gridView.setOnSelectionChangeListener { regulateActionButtonEnabled(false) }

        // Fill Max length of text to be edited by the user and also set a listener to see that the data are being changed.
        val filterArray: Array<InputFilter?> = arrayOfNulls(1)
        // Caps typed text at 140 characters; the same filter array is later given to the "anything
        // else" field too.
        filterArray[0] = InputFilter.LengthFilter(140)
        txtComment = rootView.findViewById(R.id.txtComment)
        txtComment.filters = filterArray
        txtComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Rechecks the button on every keystroke, so clearing the last character of the
            // comment can disable it again.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                regulateActionButtonEnabled(false)
            }
        })

        // set listener for next button
        actionButton = rootView.findViewById(R.id.action_button)
        // Runs on each press: the keyboard closes first, then the answers are written into the
        // screen and the pager moves on.
        actionButton.setOnClickListener { v: View ->
            hideKeyboard()
            // While the tooltip is open, a press only dismisses it, and nothing is saved or
            // navigated.
            if (isTooltipVisible) {
                onClickListener.onClick(v)
                return@setOnClickListener
            }
            if (screen == null) return@setOnClickListener
            var txt : String? = null
            // An empty comment is saved as null, not as an empty string.
            if (!txtComment.text.isNullOrEmpty()) {
                txt = txtComment.text.toString()
            }
            screen!!.comment = txt
            if (isTreatmentScreen) {
                (screen as HypoSurveyTreatmentScreen).anythingElse =  txtAnythingElse?.text?.toString()
            }
            // FIRST_TIME moves to the next page; EDIT returns to the summary page; any other mode
            // saves the answers without navigating.
            when (hypoSurveyActivity?.mode) {
                HypoSurveyScreen.HypoSurveyScreenMode.FIRST_TIME -> {
                    hypoSurveyActivity?.advancePager()
                }
                HypoSurveyScreen.HypoSurveyScreenMode.EDIT -> {
                    hypoSurveyActivity?.goToPage(hypoSurveyActivity!!.pageSummary, false)
                }
                else -> {}
            }
        }

        // set the progress bar
        progressDots = rootView.findViewById(R.id.progress_dots)
        // Only the treatment layout has these views, so on other screens the companion references
        // keep whatever value they had.
        if (isTreatmentScreen) {
            // Do you require assistance
            tgbDidYouRequireAssistance = rootView.findViewById(R.id.tgbDidYouRequireAssistance)
            // Writes the answer into the model right away, shows or hides the assistance grid and
            // the extra field, and rechecks the button; the scroll is posted so it runs after the
            // layout has changed size.
            tgbDidYouRequireAssistance?.setOnCheckedChangeListener { _, isChecked ->
                (screen as HypoSurveyTreatmentScreen?)?.didYouRequireAssistance =  isChecked
                assistanceGrid?.visibility = if (isChecked) View.VISIBLE else View.GONE
                txtAnythingElse?.visibility = if (isChecked) View.VISIBLE else View.GONE
                regulateActionButtonEnabled(false)
                scrollView.post {
                    scrollView.smoothScrollTo(0, scrollView.bottom)
                }
            }
            // This is assigned after the listener is set; that is enough, because the listener
            // reads the field only when the toggle changes.
            assistanceGrid = rootView.findViewById(R.id.assistance_grid)
            txtAnythingElse = rootView.findViewById(R.id.txtAnythingElse)
            txtAnythingElse?.filters = filterArray
        }


        if (screen != null) {
            with(screen!!) {
                // title
                if (screen!!.titleStringId != 0) {
                    // Zero is never a valid resource id, so it means the screen has no title; the
                    // subtitle uses the same rule.
                    title.setText(screen!!.titleStringId)
                }
                // subtitle
                if (screen!!.textStringId != 0) {
                    subText.setText(
                        """
                        ${resources.getString(screen!!.textStringId)}
                        ${resources.getString(R.string.select_all_that_apply)}
                        """.trimIndent()
                    )
                }
                // The adapter belongs to the screen, so selections made in the grid end up in the
                // model and are kept across recreated views.
                gridView.setAdapter(screen!!.adapter)

                // set comment, if given
                txtComment.setText(screen!!.comment)

                lblTooltipTitle.setText(screen!!.tooltipTitle)
                lblTooltipText.setText(screen!!.tooltipText)

                // progress bar
                progressDots.initialize(hypoSurveyActivity!!.progressPositions ,true)
                // The dots get all page positions from the activity and then mark this screen's
                // own position.
                progressDots.setPosition(screen!!.progressPosition)

                // hide the progress dots in summary-only mode
                progressDots.visibility = if (hypoSurveyActivity!!.isSummaryOnly) View.GONE else View.VISIBLE

                // Treatment screen special fields
                if (isTreatmentScreen) {
                    // Setting isChecked fires the toggle listener only when the state actually
                    // changes, and then that listener sets the visibility of the grid and the
                    // field.
                    tgbDidYouRequireAssistance?.isChecked = (screen!! as HypoSurveyTreatmentScreen).didYouRequireAssistance
                    assistanceGrid?.setAdapter((screen!! as HypoSurveyTreatmentScreen).assistanceAdapter)
                    txtAnythingElse?.setText((screen!! as HypoSurveyTreatmentScreen).anythingElse)
                }

                // set the regular action button text
                when (hypoSurveyActivity?.mode) {
                    HypoSurveyScreen.HypoSurveyScreenMode.FIRST_TIME -> {
                        actionButton.text = rootView.context.resources.getString(R.string.next)
                    }
                    HypoSurveyScreen.HypoSurveyScreenMode.EDIT -> {
                        // In edit mode the screen's previously saved selections are applied before
                        // the button label changes to save.
                        fillEditIndices()
                        actionButton.text = rootView.context.resources.getString(R.string.save)
                    }
                    else -> {
                        actionButton.text = rootView.context.resources.getString(R.string.next)
                    }
                }
            }
            // Runs only after everything is filled, so the check sees the restored selections and
            // comment.
            regulateActionButtonEnabled(true)
        }

        // if user should see tooltips and it's not back click, it means that it is a first time visit to the activity -
        // display the tooltip
        if (AppPreferences.isHypoShowTooltip(MainActivity.instance) && !HypoSurveyActivity.sBackPressed) {
            // Opens the tooltip by simulating a tap, so the tap listener's color change runs as
            // well; a page reached by going back does not open it.
            btnTooltip.performClick()
        }

        return rootView
    }

    /**
     * Called for visible hints between pages in the view pager; updates the action button text.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Pager pages can be created before they become visible, so the button label is refreshed
        // each time this page is shown, in case the mode has changed.
        if (isVisibleToUser) {
            if (hypoSurveyActivity != null) {
                // set the regular action buttons text
                when (hypoSurveyActivity!!.mode) {
                    HypoSurveyScreen.HypoSurveyScreenMode.FIRST_TIME -> {
                        actionButton!!.text = context!!.resources.getString(R.string.next)
                    }
                    HypoSurveyScreen.HypoSurveyScreenMode.EDIT -> {
                        // Same as in onCreateView: edit mode applies the stored selections again
                        // before showing save.
                        screen?.fillEditIndices()
                        actionButton!!.text = context!!.resources.getString(R.string.save)
                    }
                    else -> {
                        actionButton!!.text = context!!.resources.getString(R.string.next)
                    }
                }
            }
        }
    }

    /**
     * The companion fields are shared by all instances, so they are cleared only when they still
     * point at this fragment's toggle; otherwise a newer treatment fragment's views would be
     * dropped.
     */
    override fun onDestroyView() {
        // Drops the shared references when they still point at this fragment's views.
        if (isTreatmentScreen &&
            view?.findViewById<View>(R.id.tgbDidYouRequireAssistance) === tgbDidYouRequireAssistance) {
            tgbDidYouRequireAssistance = null
            txtAnythingElse = null
        }
        super.onDestroyView()
    }

    companion object {
        /**
         * Hold the views of the most recently created treatment screen, so treatmentStateChanged
         * can reach them without a fragment reference.
         */
        private var tgbDidYouRequireAssistance :ToggleButton? = null
        private var txtAnythingElse : EditText? = null
        // Shows the saved treatment state in the current treatment views
        @JvmStatic
        fun treatmentStateChanged(treatment: HypoSurveyTreatmentScreen) {
            // Does nothing if no treatment view is alive; setting the toggle also fires its change
            // listener, which writes the value back into that fragment's screen.
            tgbDidYouRequireAssistance?.isChecked = treatment.didYouRequireAssistance
            txtAnythingElse?.setText(treatment.anythingElse)
        }
    }
}
