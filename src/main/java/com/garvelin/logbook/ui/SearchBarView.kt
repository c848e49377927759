/*
 * Provides a search bar view that wraps a text field with icon, back, clear, microphone and
 * barcode controls, and relays user actions to the optional listener interfaces declared below.
 * Each text change runs through SearchBarTextWatcher, which updates the icons, notifies
 * onTextChangedListener and pushes the new text into an unbounded channel; callers get that
 * channel from onTextChange and can pass it through the debounce extension at the end. Setting
 * buttonModeListener turns the field into a click target that sets searchMode and forwards clicks
 * instead of taking focus. setToButtonMode chooses between legacy and redesign microphone and
 * barcode controls from GKConfig.isCro, then re-lays out the redesign buttons. resetSearchBar
 * returns the bar to its idle state.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.event.SectionedEventListAdapter
import com.garvelin.ui.views.onGlobalLayout
import com.garvelin.util.GKConfig

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

class SearchBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface ButtonModeListener {
        fun onMicrophoneClick()
        fun onBarcodeClick()
        fun onSearchClick()
    }

    interface FocusChangedListener {
        fun focusChanged(hasFocus: Boolean)
    }

    interface SearchBarListener {
        fun onClearPressed()
        fun onBackPressed()
        fun onSearchButtonPressed()
    }

    interface TextChangedListener {
        fun afterTextChanged(text: String) {}
        fun textChanged(text: String) {}
    }

    var searchBarListener: SearchBarListener? = null
    var focusChangedListener: FocusChangedListener? = null
    var onTextChangedListener: TextChangedListener? = null
    /**
     * When a listener is set, the edit text stops taking focus, and taps on it, the icons and both
     * microphone and barcode variants go to the click listeners built in init; clearing it
     * restores focusability but leaves those click listeners attached.
     */
    var buttonModeListener: ButtonModeListener? = null
        set(value) {
            field = value
            if (value != null) {
                searchEditText.isFocusable = false
                searchEditText.setOnClickListener(searchListener)
                searchIconImage.setOnClickListener(searchListener)
                microphoneImage.setOnClickListener(microphoneListener)
                bVoiceAddRedesign.setOnClickListener(microphoneListener)
                barcodeImage.setOnClickListener(barcodeListener)
                bBarcodeScannerRedesign.setOnClickListener(barcodeListener)
            } else {
                searchEditText.isFocusableInTouchMode = true
                searchEditText.isFocusable = true
            }
        }

    private val searchEditText: EditText
    private val searchIconImage: ImageView
    private val searchClearImage: ImageView
    private val searchBackImage: ImageView
    private val microphoneImage: ImageView
    private val barcodeImage: FrameLayout
    private val bBarcodeScannerRedesign: Button
    private val bVoiceAddRedesign: Button
    private val buttonsWrapper: ConstraintLayout

    /**
     * Set only by setToButtonMode; the legacy and redesign flags for the same control are never
     * both true, because each is ANDed with opposite values of GKConfig.isCro.
     */
    private var showVoiceSearchLegacy: Boolean = false
    private var showVoiceSearchRedesign: Boolean = false
    private var showBarcodeSearchLegacy: Boolean = false
    private var showBarcodeSearchRedesign: Boolean = false

    private val searchListener: OnClickListener
    private val barcodeListener: OnClickListener
    private val microphoneListener: OnClickListener

    /**
     * Once true, losing focus with empty text keeps the back arrow visible instead of the search
     * icon; only resetSearchBar sets it back to false.
     */
    var searchMode: Boolean = false

    private inner class SearchBarTextWatcher : TextWatcher {
        /**
         * UNLIMITED capacity makes trySend in afterTextChanged always succeed while the channel is
         * open, so no text change is dropped before the consumer reads it.
         */
        internal val channel = Channel<String>(Channel.UNLIMITED)

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        /**
         * The clear button is shown exactly when the text is non-empty, but the search icon and
         * back arrow are only swapped on non-empty text; going back to empty leaves them as they
         * are until focus is lost or the bar is reset.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            onTextChangedListener?.textChanged(s.toString())
            val length = s.length

            searchClearImage.visibility = if (length > 0) View.VISIBLE else View.INVISIBLE

            if (length > 0) {
                searchIconImage.visibility = View.INVISIBLE
                searchBackImage.visibility = View.VISIBLE
            }
        }

        /**
         * Listener notification happens before the channel send, so synchronous listeners see the
         * text before any channel consumer does.
         */
        override fun afterTextChanged(s: Editable) {
            onTextChangedListener?.afterTextChanged(s.toString())
            channel.trySend(s.toString())
        }
    }

    /**
     * Must be created before init runs, because setupListeners in init registers this watcher on
     * the edit text.
     */
    private val searchBarTextWatcher = SearchBarTextWatcher()

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.view_search_bar, this, true)
        searchEditText = findViewById(R.id.searchEditText) as EditText
        bBarcodeScannerRedesign = findViewById(R.id.bBarcodeScannerRedesign) as Button
        bVoiceAddRedesign = findViewById(R.id.bVoiceAddRedesign) as Button
        barcodeImage = findViewById(R.id.barcodeImage) as FrameLayout
        buttonsWrapper = findViewById(R.id.buttonsWrapper) as ConstraintLayout
        microphoneImage = findViewById(R.id.microphoneImage) as ImageView
        searchBackImage = findViewById(R.id.searchBackImage) as ImageView
        searchClearImage = findViewById(R.id.searchClearImage) as ImageView
        searchIconImage = findViewById(R.id.searchIconImage) as ImageView

        // All optional buttons start GONE; only setToButtonMode makes any of them visible.
        barcodeImage.visibility = View.GONE
        microphoneImage.visibility = View.GONE
        bVoiceAddRedesign.visibility = View.GONE
        bBarcodeScannerRedesign.visibility = View.GONE
        buttonsWrapper.visibility = View.GONE

        setupListeners()
        // Stays null when no attributes are passed, leaving the field without a hint; with
        // attributes but no hintText value, the search string resource is used.
        var hintText: String? = null

        attrs?.let {
            val typedArray = context.theme.obtainStyledAttributes(it, R.styleable.SearchBarView, 0, 0)

            hintText = if (typedArray.hasValue(R.styleable.SearchBarView_hintText))
            //noinspection ConstantConditions
                typedArray.getString(R.styleable.SearchBarView_hintText)
            else
                context.getString(R.string.search)
            typedArray.recycle()
        }
        // Falls back to the search string resource only when attrs is non-null but lacks hintText.
        searchEditText.hint = hintText

        // Click listeners used once a ButtonModeListener is set; each one switches the bar into search mode.
        searchListener = OnClickListener {
            searchMode = true
            buttonModeListener?.onSearchClick()
        }

        barcodeListener = OnClickListener {
            searchMode = true
            buttonModeListener?.onBarcodeClick()
        }

        microphoneListener = OnClickListener {
            searchMode = true
            buttonModeListener?.onMicrophoneClick()
        }
    }

    /**
     * Setting empty text goes through the text watcher, so the clear button hides and an empty
     * string is sent to the channel before onClearPressed fires.
     */
    private fun clearSearchBox() {
        searchEditText.setText("")
        searchBarListener?.onClearPressed()
    }

    /**
     * Resetting first means onBackPressed observers see an empty, unfocused bar with searchMode
     * already false.
     */
    private fun closeSearchBox() {
        resetSearchBar()
        searchBarListener?.onBackPressed()
    }

    /**
     * A null view is ignored; otherwise the keyboard for the view's window is hidden.
     */
    private fun hideKeyboard(view: View?) {
        view?.let {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val windowToken = view.windowToken
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * TextView.lineCount is 0 until text is laid out, so the wrap checks run inside the
     * onGlobalLayout block. Each branch clones the current constraints, so when several branches
     * apply, later ones build on earlier ones. For example, with only the barcode button visible
     * and its label on two lines, the first branch stretches it from parent start to parent end,
     * the second branch is skipped because voice is not visible, and the third repeats the
     * full-width placement with its top pinned to the parent.
     */
    private fun setUpRedesignVoiceAndBarcodeButtonsConstraints() {
        val constraintLayout = findViewById(R.id.buttonsWrapper) as ConstraintLayout
        val margin16dp = PixelUtility.dpToPixels(resources, 16)
        constraintLayout.onGlobalLayout {
            if (bVoiceAddRedesign.visibility != View.VISIBLE) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(constraintLayout)
                constraintSet.connect(
                    R.id.bBarcodeScannerRedesign,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
                // A single-line barcode label ends at the guideline; a wrapped label gets the full
                // parent width.
                val endID = if (bBarcodeScannerRedesign.lineCount > 1)
                    ConstraintSet.PARENT_ID
                else
                    R.id.guideline
                constraintSet.connect(
                    R.id.bBarcodeScannerRedesign,
                    ConstraintSet.END,
                    endID,
                    ConstraintSet.END
                )
                constraintSet.applyTo(constraintLayout)
            }
            // With only the voice button visible and its label on one line, its end is tied to the
            // guideline's start.
            if (bBarcodeScannerRedesign.visibility != View.VISIBLE && bVoiceAddRedesign.lineCount <= 1) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(constraintLayout)

                constraintSet.connect(
                    R.id.bVoiceAddRedesign,
                    ConstraintSet.END,
                    R.id.guideline,
                    ConstraintSet.START
                )
                constraintSet.applyTo(constraintLayout)
            }
            // If any visible button's label wraps, both buttons are stacked full width: voice on
            // top, barcode below with a 16dp gap, or each pinned to the parent when the other is
            // hidden.
            if (bVoiceAddRedesign.lineCount > 1 && bVoiceAddRedesign.visibility == View.VISIBLE
                || bBarcodeScannerRedesign.lineCount > 1 && bBarcodeScannerRedesign.visibility == View.VISIBLE
            ) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(constraintLayout)

                constraintSet.connect(
                    R.id.bVoiceAddRedesign,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END,
                    0
                )
                constraintSet.connect(
                    R.id.bVoiceAddRedesign,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
                if (bBarcodeScannerRedesign.visibility == View.VISIBLE)
                    constraintSet.connect(
                        R.id.bVoiceAddRedesign,
                        ConstraintSet.BOTTOM,
                        R.id.bBarcodeScannerRedesign,
                        ConstraintSet.TOP
                    )
                else
                    constraintSet.connect(
                        R.id.bVoiceAddRedesign,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )
                if (bVoiceAddRedesign.visibility == View.VISIBLE)
                    constraintSet.connect(
                        R.id.bBarcodeScannerRedesign,
                        ConstraintSet.TOP,
                        R.id.bVoiceAddRedesign,
                        ConstraintSet.BOTTOM,
                        margin16dp
                    )
                else
                    constraintSet.connect(
                        R.id.bBarcodeScannerRedesign,
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP
                    )
                constraintSet.connect(
                    R.id.bBarcodeScannerRedesign,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
                constraintSet.connect(
                    R.id.bBarcodeScannerRedesign,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    0
                )
                constraintSet.applyTo(constraintLayout)
            }

        }
    }

    private fun setupListeners() {
        searchClearImage.setOnClickListener { clearSearchBox() }
        searchBackImage.setOnClickListener { closeSearchBox() }
        searchEditText.addTextChangedListener(searchBarTextWatcher)
        // Focus loss always hides the keyboard; the search icon comes back only when focus is
        // lost, the text is empty and searchMode is false, and every other case shows the back
        // arrow.
        searchEditText.setOnFocusChangeListener { _, b ->
            if (!b) hideKeyboard(searchEditText)
            if (!b && searchEditText.text.isEmpty()) {
                if (!searchMode) {
                    searchIconImage.visibility = View.VISIBLE
                    searchBackImage.visibility = View.INVISIBLE
                } else {
                    searchIconImage.visibility = View.INVISIBLE
                    searchBackImage.visibility = View.VISIBLE
                }
            } else {
                searchIconImage.visibility = View.INVISIBLE
                searchBackImage.visibility = View.VISIBLE
            }
            focusChangedListener?.focusChanged(b)
        }
        // Only the IME search action is consumed; returning false lets other actions fall through
        // to default handling. setOnEditorActionListener below replaces this listener on the same
        // field.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchBarListener?.onSearchButtonPressed()
                hideKeyboard(searchEditText)
                true
            } else {
                false
            }
        }
    }

    /**
     * Matching is case-insensitive and substring-based per word: the query and each medication
     * name are upper-cased and split on single spaces, and an item matches if any name word
     * contains any query word. For example, the query "asp 81" matches the name "Aspirin 81mg",
     * because "ASPIRIN" contains "ASP". Divider items are skipped.
     */
    fun filterArrayByText(items: List<SectionedEventListAdapter.ListItem>, text: String): List<GKMedication> {
        val searchTextUpper = text.uppercase()
        val searchStarts = searchTextUpper.split(" ")

        val filteredArrayList = mutableListOf<GKMedication>()

        items.forEach { listItem ->
            if (!listItem.isDivider) {
                run {
                    val nameSplit = listItem.medicationFromItem?.name?.uppercase()?.split(" ")

                    // The break ends the search over query words once one matches, so each item is
                    // added at most once.
                    for (searchStart in searchStarts) {
                        if (nameSplit?.any { s -> s.contains(searchStart) } == true) {
                            filteredArrayList.add(listItem.medicationFromItem!!)
                            break
                        }
                    }
                }
            }
        }

        return filteredArrayList
    }

    /**
     * Returns the same channel on every call, so multiple consumers would compete for values
     * rather than each receive every one.
     */
    fun onTextChange(): Channel<String> {
        return searchBarTextWatcher.channel
    }

    fun requestFocusOnEditText() {
        searchEditText.requestFocus()
    }

    /**
     * Clearing the text sends an empty string through the watcher and calls onClearPressed before
     * the icons are forced back to the idle state.
     */
    fun resetSearchBar() {
        searchMode = false
        clearSearchBox()
        searchIconImage.visibility = View.VISIBLE
        searchBackImage.visibility = View.INVISIBLE
        searchEditText.clearFocus()
        hideKeyboard(searchEditText)
    }

    fun setHint(text: String) {
        searchEditText.hint = text
    }

    /**
     * Passing null also hides every microphone and barcode control through setToButtonMode(false,
     * false).
     */
    override fun setOnClickListener(l: OnClickListener?) {
        if (l == null) setToButtonMode(false, false)
        super.setOnClickListener(l)
    }

    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) {
        searchEditText.setOnEditorActionListener(listener)
    }

    fun setText(text: String) {
        searchEditText.setText(text)
    }

    /**
     * Each requested control is shown in exactly one style: legacy when GKConfig.isCro is true,
     * redesign otherwise. For example, (true, false) with isCro false shows only bVoiceAddRedesign
     * and its wrapper.
     */
    fun setToButtonMode(showMicrophoneImage: Boolean, showBarcodeImage: Boolean) {
        showVoiceSearchLegacy = showMicrophoneImage && GKConfig.isCro(getContext())
        showVoiceSearchRedesign = showMicrophoneImage && !GKConfig.isCro(getContext())
        showBarcodeSearchLegacy = showBarcodeImage && GKConfig.isCro(getContext())
        showBarcodeSearchRedesign = showBarcodeImage && !GKConfig.isCro(getContext())

        microphoneImage.visibility = if (showVoiceSearchLegacy) View.VISIBLE else View.GONE
        barcodeImage.visibility = if (showBarcodeSearchLegacy) View.VISIBLE else View.GONE
        bVoiceAddRedesign.visibility = if (showVoiceSearchRedesign) View.VISIBLE else View.GONE
        bBarcodeScannerRedesign.visibility = if (showBarcodeSearchRedesign) View.VISIBLE else View.GONE
        // The wrapper is shown only when at least one redesign button is visible, so legacy-only
        // setups keep it GONE.
        buttonsWrapper.visibility =
            if (showVoiceSearchRedesign || showBarcodeSearchRedesign) View.VISIBLE else View.GONE
        setUpRedesignVoiceAndBarcodeButtonsConstraints()
    }
}

/**
 * Emits the latest received value once no newer value has arrived for [time] milliseconds.
 */
fun <T> ReceiveChannel<T>.debounce(time: Long): ReceiveChannel<T> {
    // CONFLATED keeps only the newest unread value, so a slow consumer receives the latest
    // debounced text, not a backlog.
    val channel = Channel<T>(Channel.CONFLATED)
    GlobalScope.launch {
        // Suspends until the first upstream value arrives; no timer runs before that.
        var value = receive()
        do {
            // Each loop races the timeout against a new value. A new value replaces the pending
            // one and restarts the wait; on timeout the pending value is emitted, then the loop
            // suspends for the next upstream value. With time 300, "a" at 0 ms and "ab" at 100 ms,
            // only "ab" is emitted, at about 400 ms.
            value = select {
                onTimeout(time) {
                    channel.trySend(value)
                    receive()
                }
                onReceive { it }
            }
        } while (true)
    }
    return channel
}
