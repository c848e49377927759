/*
 * A screen for adding or editing a note event: a free-text note plus a list of stock notes whose
 * choices are kept as bits of one Long. onCreate reads the note and mode from the arguments built
 * by newInstance. onCreateView binds the views, and onActivityCreated then builds the list and
 * loads any existing comment. The text watcher and the checkbox listener keep a selection counter
 * and the save icon current as the user edits. save writes the note through databaseHelper and
 * notifies the event content URI; onDelete marks the original note for deletion the same way.
 */
package com.garvelin.logbook.fragment.event

import app.preferences.AppPreferences
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

import com.garvelin.library.provider.EventProvider
import com.garvelin.logbook.R
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.adapter.event.AllNotesEventAdapter
import com.garvelin.logbook.ui.DeleteFooterView
import com.garvelin.logbook.ui.NoteRootLayout
import com.garvelin.ui.views.EditTextWithTitleArea

import java.sql.SQLException
import java.util.Date


class NoteEventFragment : BaseEventFragment(), EditTextWithTitleArea.FocusChangeListener, DeleteFooterView.OnDeleteListener, NoteRootLayout.InterceptTouchListener {

    private lateinit var logbookBaseActivity: LogbookBaseActivity
    private lateinit var allNotesEventAdapter: AllNotesEventAdapter
    /**
     * Null when creating a new note; otherwise the note being edited, which saveNote updates in
     * place rather than copying.
     */
    private var originalNote: GKNote? = null

    private lateinit var fragmentNotesRootLayout: NoteRootLayout
    private lateinit var customNoteEditText: EditTextWithTitleArea
    private lateinit var noteListView: ListView
    /**
     * Length of the note text as of the last watcher call, so afterTextChanged can tell when the
     * field goes from empty to non-empty or back.
     */
    private var customNoteEditTextLength: Int = 0
    private lateinit var mode: EventConfirmationActivity.Mode

    /**
     * True only for non-empty text; whitespace alone still counts as a custom note.
     */
    private val hasCustomNote: Boolean
        get() = customNoteEditText.text != null && customNoteEditText.text.toString().isNotEmpty()

    private val hasNoteToSave: Boolean
        get() = getNumberOfSelectedItems() > 0

    // Stock notes are stored as a bit mask; count the set bits.
    private val numberOfStockNotes: Int
        get() {
            // Splitting on "1" yields one more piece than there are set bits, because Kotlin keeps
            // trailing empty pieces: a mask of 5 gives "101", which splits into "", "0" and "", so
            // 3 - 1 = 2. A mask of 0 gives "0", one piece, so 0. The adapter must exist first,
            // which means setUpList has run.
            val binaryNoteRepresentation = java.lang.Long.toBinaryString(allNotesEventAdapter.getStockNotes())
            val numberOfStockNotes = binaryNoteRepresentation.split("1").size - 1
            return numberOfStockNotes
        }

    override fun getNumberOfSelectedItems(): Int {
        // The custom text counts as one item alongside each stock note: text "x" with mask 0b101
        // gives 1 + 2 = 3.
        val numberOfSelectedItems = (if (hasCustomNote) 1 else 0) + numberOfStockNotes
        return numberOfSelectedItems
    }

    override fun getTitle(): String = getString(R.string.notes)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logbookBaseActivity = activity as LogbookBaseActivity
        // Both keys must match those written in newInstance.
        originalNote = requireArguments().getParcelable<GKNote>("note")
        mode = requireArguments().getSerializable("mode") as EventConfirmationActivity.Mode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_note, container, false)

        fragmentNotesRootLayout = view.findViewById(R.id.fragmentNotesRootLayout) as NoteRootLayout
        customNoteEditText = view.findViewById(R.id.customNoteEditText) as EditTextWithTitleArea
        noteListView = view.findViewById(R.id.noteListView) as ListView

        customNoteEditText.setOnEditorActionListener(EditorActionListener())
        // A tap moves the cursor to the end of the existing text before raising the keyboard.
        customNoteEditText.setOnClickListener {
            customNoteEditText.requestFocus()
            customNoteEditText.setSelection(customNoteEditText.text.length)
            showKeyboard()
        }

        customNoteEditText.setFocusChangeListener(this)
        customNoteEditText.addTextChangeListener(NotesTextWatcher())
        fragmentNotesRootLayout.setInterceptTouchListener(this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpList()
        customNoteEditText.text = originalNote?.comments
        // Stores the loaded length as the baseline, so only later edits that cross between empty
        // and non-empty move the counter.
        customNoteEditTextLength = customNoteEditText.text.length
    }

    override fun onDelete() {
        // The activity finishes only when marking for deletion succeeds; a failure is reported.
        try {
            // On SQLException the activity stays open; notifyChange and finish are skipped.
            databaseHelper.markForDeletion(context, originalNote)
            // The daily log's loader watches the event URI, as after the other events' deletes.
            logbookBaseActivity.contentResolver.notifyChange(EventProvider.sGKEventMetaData.CONTENT_URI, null)
            logbookBaseActivity.finish()
        } catch (e: SQLException) {
            Log.e("NoteEventFragment", "Error deleting event", e)
            addEventActions.onSaveError()
        }
    }

    // Clears focus from the note field when the user touches outside of it.
    override fun onInterceptTouch(ev: MotionEvent) {
        // Acts only while the focused view has the id edit_text_with_title; ACTION_DOWN and other
        // actions are ignored.
        if (logbookBaseActivity.currentFocus != null) {
            val v = logbookBaseActivity.currentFocus
            if (v != null && v.id == R.id.edit_text_with_title) {
                when (ev.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                        val location = intArrayOf(0, 0)
                        customNoteEditText.getLocationOnScreen(location)
                        // Turns screen coordinates into the field's parent coordinates. With the
                        // field at screen x 100 and left 20, a touch at rawX 50 gives x = 50 + 20
                        // - 100 = -30, which is left of 20, so focus is cleared.
                        val x = ev.rawX + customNoteEditText.left - location[0]
                        val y = ev.rawY + customNoteEditText.top - location[1]
                        if (x < customNoteEditText.left || x > customNoteEditText.right || y < customNoteEditText.top || y > customNoteEditText.bottom) {
                            customNoteEditText.clearFocus()
                        }
                    }
                }
            }
        }
    }

    override fun save(timestampGMT: Date?) {
        try {
            // Nothing is written when neither text nor any stock note is selected, and no error is
            // raised in that case.
            if (hasNoteToSave) {
                saveNote(timestampGMT)
                // The custom-note analytics event is logged only after saveNote returns without
                // throwing.
                if (hasCustomNote) {
                    EventLogging.logEvent(
                        EventLoggingConstants.AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_NOTE,
                        EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP, addEventInformation.menuClosedTime
                    )
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
            addEventActions.onSaveError()
        }

    }

    /**
     * Every checkbox toggle logs a selection event and adds or removes one count through a blank
     * GKNote.
     */
    inner class CheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.ADD_EVENT_SELECTED_NOTE,
                EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP, addEventInformation.menuClosedTime
            )
            macroCounterUpdateListener.onUpdateMacroCounter(GKNote(), isChecked)
            updateSaveIcon()
        }
    }

    private inner class EditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
            // Only the Done action is consumed; returning false for other actions leaves them to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSaveIcon()
                hideKeyboard(logbookBaseActivity.currentFocus as View?)
                customNoteEditText.clearFocus()
                return true
            }
            return false
        }
    }

    private inner class NotesTextWatcher : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            updateSaveIcon()

            // The counter changes only on the empty/non-empty transition: typing "a" then "b" adds
            // one once, and clearing the field removes it once.
            if (customNoteEditTextLength == 0 && customNoteEditText.text.length > 0) {
                macroCounterUpdateListener.onUpdateMacroCounter(GKNote(), true)
            } else if (customNoteEditTextLength > 0 && customNoteEditText.text.length == 0) {
                macroCounterUpdateListener.onUpdateMacroCounter(GKNote(), false)
            }
            customNoteEditTextLength = customNoteEditText.text.length
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }
    }

    override fun updateSearchBar() {

    }

    override fun exitFromSearchMode() {

    }

    override fun focusChanged(hasFocus: Boolean) {
        // Losing focus hides the keyboard, whether through Done or an outside touch that clears
        // focus.
        if (!hasFocus) {
            hideKeyboard(customNoteEditText)
        }
    }

    override fun updateListPadding(bottomPadding: Int) {
        // Only bottom padding is set; the other three sides are reset to zero.
        noteListView.setPadding(0, 0, 0, bottomPadding)
    }

    private fun hideKeyboard(view: View?) {
        // A null view, such as no current focus, leaves the keyboard unchanged.
        if (view != null) {
            val imm = logbookBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun showKeyboard() {
        val view = logbookBaseActivity.currentFocus
        val imm = logbookBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Returns false in every case, so no required-field error is shown.
     */
    override fun displayRequiredFieldError(): Boolean {
        return false
    }

    @Throws(SQLException::class)
    private fun saveNote(timestampGMT: Date?) {
        // Reusing originalNote makes an edit overwrite the same record, while a new GKNote is
        // created only in add mode.
        var note = originalNote

        if (note == null) {
            note = GKNote()
        }

        // The text is stored even when empty, and the stock mask is stored as a whole, replacing
        // earlier choices.
        note.comments = customNoteEditText.text.toString()
        note.stockNotes = allNotesEventAdapter.getStockNotes()
        note.timestampGMT = timestampGMT
        note.setSyncTimestampToNow(logbookBaseActivity, AppPreferences.getServerOffset(context))

        // A SQLException here skips the notification and onEventAdded, and propagates to save.
        databaseHelper.createOrUpdate(logbookBaseActivity, note)
        // The daily log's loader watches the event URI, as after a delete.
        logbookBaseActivity.contentResolver.notifyChange(EventProvider.sGKEventMetaData.CONTENT_URI, null)
        addEventActions.onEventAdded(note)
    }

    override fun updateSaveIcon() {
        addEventActions.onUpdateSaveIcon()
    }

    private fun setUpList() {
        var selectedNotes: Long = 0

        val note = originalNote
        if (note != null) {
            // A missing stock mask on the existing note is treated as no selections.
            selectedNotes = note.stockNotes ?: 0L
        }

        val checkedChangeListener = CheckedChangeListener()
        // This must run before any count or save, because numberOfStockNotes and saveNote read the
        // adapter.
        allNotesEventAdapter = AllNotesEventAdapter(logbookBaseActivity, selectedNotes, checkedChangeListener, null)
        noteListView.adapter = allNotesEventAdapter

        // The final argument is true only in EDIT mode, tying the delete footer to editing an
        // existing note.
        val footerView = DeleteFooterView(context, logbookBaseActivity.getString(R.string.delete_notes), this,
            mode == EventConfirmationActivity.Mode.EDIT
        )
        noteListView.addFooterView(footerView)
    }

    companion object {
        var TAG = "Note"

        /**
         * A null note gives an empty add form; the bundle keys match those read in onCreate.
         */
        fun newInstance(note: GKNote?, mode: EventConfirmationActivity.Mode?): NoteEventFragment {
            val args = Bundle()
            args.putSerializable("mode", mode)
            args.putParcelable("note", note)
            val fragment = NoteEventFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
