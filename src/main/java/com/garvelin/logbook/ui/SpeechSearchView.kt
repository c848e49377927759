/*
 * Shows a speech search's listening state, live and final recognized text, errors and connection
 * status, and pulses a ripple background while listening. The host calls onSpeechStart, then
 * onSpeechResultUpdate for partial text, then either onSpeechEnd or onSpeechError, and later
 * handleFoodResult with the food search outcome. Each public event method may stop or start the
 * ripple and then delegates text and visibility changes to an open SetupViews hook, so subclasses
 * can restyle without touching the ripple. The layout, idle strings and mic images come from open
 * lazy properties, so subclasses can swap them.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R
import com.garvelin.ui.views.SpeechViewSkinner
import com.garvelin.util.Logging
import java.util.Timer
import java.util.TimerTask

/**
 * View that shows the listening state and the recognized text of a speech search
 */
open class SpeechSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr), SpeechViewSkinner {
    protected val logger = Logging.getLogger(javaClass.simpleName)

    /**
     * Read in init to inflate the view, so an override decides which layout the child views are
     * looked up in.
     */
    protected open val layoutId: Int by lazy { R.layout.view_speech_search }

    protected open val micDisabledImage: Drawable? by lazy { ContextCompat.getDrawable(context, R.drawable.microphone_disabled) }

    protected open val resultTextIdleTextId: Int by lazy { R.string.what_did_you_eat }

    protected open val exampleTextIdleTextId: Int by lazy { R.string.voice_add_example }

    /**
     * Stays null until setMicEnabledDrawable runs in init; updateListenButton shows it only when
     * recognition is available and there is a connection.
     */
    protected var micEnabledImage: Drawable? = null

    private val rippleBackground: RippleBackgroundView

    protected val resultText: TextView

    protected val errorText: TextView

    protected val subtext: TextView

    protected val listenButton: ImageView

    /**
     * Holds the pending delayed query so that a newer final result can cancel it before it fires.
     */
    protected var queryTimer: Timer? = null

    init {
        val inflater = LayoutInflater.from(context)
        // Attaches the inflated layout to this view, so the findViewById calls below search it.
        inflater.inflate(layoutId, this, true)

        rippleBackground = findViewById(R.id.rippleBackground)
        setMicEnabledDrawable(R.drawable.microphone_enabled)
        // Must follow the rippleBackground lookup, because setRippleBackgroundColor passes the
        // colour to that view.
        setRippleBackgroundColor(R.color.actionPrimary)
        resultText = findViewById(R.id.resultText)
        errorText = findViewById(R.id.errorText)
        subtext = findViewById(R.id.subtext)
        listenButton = findViewById(R.id.listenButton)
    }

    fun onSpeechResultUpdate(partialResult: String, isResultVisible: Boolean) = onSpeechResultUpdateSetupViews(partialResult, isResultVisible)

    fun onSpeechStart() {
        rippleBackground.start()
        onSpeechStartSetupViews()
    }

    protected open fun onSpeechStartSetupViews() {
        resultText.setTypeface(resultText.typeface, Typeface.NORMAL)
        // Resets to the idle prompt, undoing the bold result or offline text left by a previous
        // session.
        resultText.setText(resultTextIdleTextId)
        resultText.visibility = View.VISIBLE
        errorText.visibility = View.GONE

        subtext.visibility = View.VISIBLE
        subtext.setText(exampleTextIdleTextId)
        subtext.setTextColor(ContextCompat.getColor(context, R.color.onSurfaceTertiary))
    }

    fun onSpeechEnd(finalResult: String, isResultVisible: Boolean, callback: (String) -> Unit) {
        rippleBackground.stop()
        onSpeechEndSetupViews(finalResult, isResultVisible, callback)
    }

    /*
     * waits 1 second then queries if there is text
     */
    protected open fun onSpeechEndSetupViews(finalResult: String, isResultVisible: Boolean, callback: (String) -> Unit) {
        if (isResultVisible) {
            resultText.setTypeface(resultText.typeface, Typeface.BOLD)
            resultText.text = String.format(context.getString(R.string.voice_add_result), finalResult)
            if (finalResult.isNotEmpty()) {
                queryTimer?.cancel()
                queryTimer = Timer().apply {
                    schedule(object : TimerTask() {
                        override fun run() {
                            callback(finalResult)
                        }
                    }, 1000)
                }
            }
        }
    }

    fun onSpeechError(speechErrorReason: Int, isResultVisible: Boolean, logEndEvent: (status: EventLoggingConstants.SpeechStatus) -> Unit, onErrorInsufficientPermission: () -> Unit) {
        logger.e("Speech recognizer has encountered error code $speechErrorReason")
        rippleBackground.stop()
        onSpeechErrorSetupViews(isResultVisible, logEndEvent)
        // Runs whether or not the result is visible, so the permission handler fires even when the
        // view updates and logging were skipped.
        if (speechErrorReason == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            onErrorInsufficientPermission()
        }
    }

    /**
     * The NO_VOICE_RECORDED end event is logged only when the result is visible. A hidden view
     * changes nothing and logs nothing.
     */
    protected open fun onSpeechErrorSetupViews(isResultVisible: Boolean, logEndEvent: (status: EventLoggingConstants.SpeechStatus) -> Unit) {
        if (isResultVisible) {
            errorText.visibility = View.VISIBLE
            resultText.visibility = View.GONE
            subtext.visibility = View.GONE
            logEndEvent(EventLoggingConstants.SpeechStatus.NO_VOICE_RECORDED)
        }
    }

    /**
     * The errorText parameter shadows the errorText view. The message goes into subtext, in
     * primary colour, while the error view is left untouched. An empty list logs NO_ITEMS_FOUND. A
     * non-empty list only calls onSuccess and logs nothing here.
     */
    fun handleFoodResult(foods: ArrayList<GKFood>, errorText: String, logEndEvent: (status: EventLoggingConstants.SpeechStatus) -> Unit, onSuccess: () -> Unit) {
        if (foods.isEmpty()) {
            subtext.visibility = View.VISIBLE
            subtext.text = errorText
            subtext.setTextColor(ContextCompat.getColor(context, R.color.onSurfacePrimary))
            logEndEvent(EventLoggingConstants.SpeechStatus.NO_ITEMS_FOUND)
        } else {
            onSuccess()
        }
    }

    protected open fun onSpeechResultUpdateSetupViews(partialResult: String, isResultVisible: Boolean) {
        if (isResultVisible) {
            resultText.text = String.format(context.getString(R.string.voice_add_result), partialResult)
            // INVISIBLE rather than GONE, so the example text's space stays reserved and the
            // layout does not shift while partial results stream in.
            subtext.visibility = View.INVISIBLE
        }
    }

    /**
     * No-op hooks for subclasses whose layouts have a continue button.
     */
    open fun setContinueButtonVisibility(visibility: Int) {}

    fun toggleRippleBackground(toggleOn: Boolean) {
        if (toggleOn) {
            rippleBackground.start()
        } else {
            rippleBackground.stop()
        }
    }

    fun updateListenButton(hasConnection: Boolean) {
        // An unavailable recognizer forces the disabled image whatever the connection state.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            logger.e("Recognition is not available on this device!")
            listenButton.setImageDrawable(micDisabledImage)

        } else {
            listenButton.setImageDrawable(if (hasConnection) micEnabledImage else micDisabledImage)
        }
    }

    /**
     * Always hides the error view. Online restores the idle prompt in normal weight; offline shows
     * offlineText in bold and hides the example subtext.
     */
    fun updateConnectionUi(hasConnection: Boolean, offlineText: String) {
        errorText.visibility = View.GONE
        resultText.visibility = View.VISIBLE
        if (hasConnection) {
            resultText.setText(resultTextIdleTextId)
            resultText.setTypeface(resultText.typeface, Typeface.NORMAL)
            subtext.visibility = View.VISIBLE
        } else {
            resultText.text = offlineText
            resultText.setTypeface(resultText.typeface, Typeface.BOLD)
            subtext.visibility = View.INVISIBLE
        }
    }

    fun setOnListenButtonClickListener(onClick: () -> Unit) = listenButton.setOnClickListener { onClick() }

    open fun onContinueButtonClicked(onClick: () -> Unit) {}

    override fun setMicEnabledDrawable(id: Int) {
        micEnabledImage = ContextCompat.getDrawable(context, id)
    }

    override fun setContinueButtonStyle(id: Int) {}

    override fun setRippleBackgroundColor(id: Int) = rippleBackground.setColor(id)

    override fun setListeningTextColor(id: Int) {}
}
