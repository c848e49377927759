/*
 * Wraps one platform SpeechRecognizer and maps its callbacks onto a GarvelinSpeechListener:
 * ready-for-speech becomes onStart, and results, partial results and errors are forwarded as they
 * arrive. startListening builds a free-form recognition intent and raises the listening flag. Only
 * a final result, an error or destroy lowers that flag again; partial results leave it raised.
 * bestResult reduces every results bundle to its first candidate, so the listener never sees the
 * full candidate list.
 */
package com.garvelin.logbook.utility

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Android speech recognition for the food voice search: partial results are handed on while the
 * user speaks, the best final result when speech ends, and the SpeechRecognizer error code on
 * failure.
 */
class GarvelinSpeechRecognizer(context: Context, private val listener: GarvelinSpeechListener) {

    interface GarvelinSpeechListener {
        fun onStart()
        fun onResultUpdate(result: String)
        fun onEnd(finalResult: String)
        fun onError(errorCode: Int)
    }

    private val recognizer: SpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
    private var listening = false

    init {
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                listener.onStart()
            }

            override fun onBeginningOfSpeech() {}

            override fun onRmsChanged(rmsdB: Float) {}

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() {}

            override fun onError(error: Int) {
                listening = false
                listener.onError(error)
            }

            override fun onResults(results: Bundle?) {
                listening = false
                listener.onEnd(bestResult(results))
            }

            override fun onPartialResults(partialResults: Bundle?) {
                listener.onResultUpdate(bestResult(partialResults))
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
    }

    fun isListening(): Boolean = listening

    fun startListening() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        listening = true
        recognizer.startListening(intent)
    }

    fun destroy() {
        listening = false
        // After destroy this recognizer cannot be started again; a new GarvelinSpeechRecognizer is
        // needed.
        recognizer.destroy()
    }

    /**
     * A null bundle, a missing list and an empty list all give "", so onEnd and onResultUpdate
     * always receive a non-null string.
     */
    private fun bestResult(results: Bundle?): String =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
}
