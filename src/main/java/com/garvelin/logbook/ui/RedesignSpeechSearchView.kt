/*
 * Speech search view variant that supplies its own layout, strings and microphone drawable and
 * fills the superclass hooks for the start, partial results, end and errors of speech input. Each
 * hook toggles the listening label, result text, subtext and continue button, and a final
 * non-empty voice result is handed to the callback after a one-second delay on a timer, while
 * typed input leaves the subtext alone.
 */
package com.garvelin.logbook.ui

import com.garvelin.eventlogging.EventLoggingConstants
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat


import com.garvelin.logbook.R

import java.util.Timer
import java.util.TimerTask

import androidx.core.widget.TextViewCompat

class RedesignSpeechSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SpeechSearchView(context, attrs, defStyleAttr) {

    /**
     * Looked up during property initialisation, which runs after the superclass constructor, so
     * both ids must already be in the view hierarchy by then.
     */
    private val continueButton: Button = findViewById(R.id.bContinue)
    private val listeningText: TextView = findViewById(R.id.tvListening)

    /**
     * Delay between showing the final voice result and passing it to the callback.
     */
    private val MS_DELAY_BEFORE_FINALIZING_QUERY = 1000L

    init {
        setMicEnabledDrawable(R.drawable.redesign_microphone_enabled)
        setRippleBackgroundColor(R.color.bgVeryLow)
    }

    override fun onContinueButtonClicked(onClick: () -> Unit) {
        continueButton.setOnClickListener { onClick.invoke() }
    }

    override fun setContinueButtonVisibility(visibility: Int) {
        continueButton.visibility = visibility
    }

    override fun setContinueButtonStyle(style: Int) {
        TextViewCompat.setTextAppearance(continueButton, style)
    }

    override fun onSpeechStartSetupViews() {
        resultText.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        subtext.visibility = View.VISIBLE
        listeningText.visibility = View.VISIBLE
        continueButton.visibility = View.GONE
        // The idle example string shows while listening until partial results overwrite it.
        subtext.setText(exampleTextIdleTextId)
    }

    override fun onSpeechEndSetupViews(
        finalResult: String,
        fromVoice: Boolean,
        callback: (String) -> Unit
    ) {
        listeningText.visibility = View.INVISIBLE

        if (fromVoice) {
            subtext.text = finalResult

            // java.util.Timer runs the task on its own background thread, so the callback runs off
            // the main thread; an empty result schedules nothing.
            if (finalResult.isNotEmpty()) {
                queryTimer = Timer()
                queryTimer?.schedule(
                    object : TimerTask() {
                        override fun run() {
                            callback(finalResult)
                        }
                    },
                    MS_DELAY_BEFORE_FINALIZING_QUERY
                )
            }
        }
    }

    override fun onSpeechResultUpdateSetupViews(partialResult: String, fromVoice: Boolean) {
        if (fromVoice) {
            // Partial voice results replace the subtext and hide the result text.
            subtext.text = partialResult
            resultText.visibility = View.GONE
        }
    }

    override fun onSpeechErrorSetupViews(fromVoice: Boolean, logEndEvent: (status: EventLoggingConstants.SpeechStatus) -> Unit) {
        // The superclass handles the error first; this override then hides the listening label.
        super.onSpeechErrorSetupViews(fromVoice, logEndEvent)
        listeningText.visibility = View.INVISIBLE
    }

    override fun setListeningTextColor(id: Int) {
        listeningText.setTextColor(
            ContextCompat.getColor(context, id)
        )
    }

    /**
     * Getters without backing fields return their value even if read during the superclass
     * constructor, before this class's fields are set.
     */
    override val layoutId: Int get() {
        return R.layout.view_redesign_speech_search
    }

    override val resultTextIdleTextId: Int get() {
        return R.string.try_saying
    }

    override val exampleTextIdleTextId: Int get() {
        return R.string.voice_add_example_redesign
    }
}
