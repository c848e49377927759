/*
 * Runs a batch of adherence reminder cards. refresh builds one AdherenceCardView per
 * GKAdherenceCard in the bundle, and each view calls back through the listener methods to confirm,
 * skip or snooze its card. Each handler stores its outcome and usually calls nextCard. nextCard
 * advances the index and either asks for the next card or, after the last one, schedules the
 * shared snooze alarm and clears a non-snoozed MIDS hidden reminder. The Activity learns about
 * results only through the action, cardViews and countText LiveData. refresh must run before any
 * callback, because it initializes snoozedCards.
 */
package com.garvelin.logbook.viewmodel.reminders

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKAdherenceCard
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.util.AlarmUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.reminders.AdherenceCardsActivityAction
import com.garvelin.logbook.receiver.ReminderReceiver
import com.garvelin.logbook.ui.AdherenceCardView
import com.garvelin.logbook.utility.AdherenceCardsUtility
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.core.MidsReminderManager
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.sql.SQLException

class AdherenceCardsActivityViewModel(val context: Context) : ViewModel(), KoinComponent,
    AdherenceCardView.AdherenceCardListener {

    private val logger = Logging.getLoggerForThisClass()

    val action = MutableLiveData<AdherenceCardsActivityAction>()
    val cardViews = MutableLiveData<List<AdherenceCardView>>()

    private val databaseHelper: GarvelinDatabaseHelper by inject()
    /**
     * Zero-based index of the card on screen. It equals the card count once every card has been
     * handled.
     */
    private var currentCard = 0
    /**
     * Cards snoozed in this batch. They are not saved when snoozed; nextCard saves them together
     * with one shared alarm time at the end.
     */
    private lateinit var snoozedCards: ArrayList<GKAdherenceCard>
    /**
     * Set when a TEST or MIDS fasting-BG card is confirmed. It decides whether the end of the
     * batch prompts for testing instead of finishing.
     */
    private var promptForTesting = false

    val countText = MutableLiveData<String>()

    /*
     * Cards
     */

    fun refresh(context: Context?, bundle: Bundle?) {
        val adherenceCards = bundle?.getParcelableArrayList<GKAdherenceCard>("adherenceCards")
        cardViews.setValue(ArrayList<AdherenceCardView>().apply {
            // A view is built only when a context is given, so a null bundle or null context
            // yields an empty card list.
            adherenceCards?.forEach { card -> context?.let { add(AdherenceCardView(it, card, this@AdherenceCardsActivityViewModel)) } }
        })
        currentCard = 0
        updateCountLabel()
        // These are reset for each batch so that snoozes and the testing prompt from an earlier
        // batch don't carry over.
        snoozedCards = ArrayList()
        promptForTesting = false
    }

    override fun onConfirm(card: GKAdherenceCard, quantity: Float?) {
        hideKeyboard()
        save(card, quantity)
    }

    override fun onDisplayPiPage(title: String) {
        action.setValue(AdherenceCardsActivityAction.DisplayPiPage(title))
    }

    private fun hideKeyboard() {
        action.setValue(AdherenceCardsActivityAction.HideKeyboard)
    }

    override fun onSkip(card: GKAdherenceCard) {
        hideKeyboard()
        skip(card)
    }

    override fun onSnooze(card: GKAdherenceCard) {
        hideKeyboard()
        snooze(card)
    }

    fun nextCard() {
        currentCard++
        val currentCardViews = cardViews.value
        // Example: with 3 cards, handling the third makes currentCard 3, which matches the size,
        // so the batch is finalized. Below that size, the Activity is told to show the next card.
        if (currentCard == (currentCardViews?.size ?: 0)) {
            val midsManager = MidsManager.sharedInstance()
            if (midsManager.state.hasActivePlan()) {
                // Only the last card that MidsReminderManager reports as a hidden MIDS card is
                // kept. It is deleted only if it was not snoozed in this batch.
                var cardToDelete: GKAdherenceCard? = null
                // We should delete MIDS hidden reminders that are not snoozed
                cardViews.value!!.forEach {
                    if (MidsReminderManager.isMidsHiddenCardShow(it.adherenceCard)) {
                        cardToDelete = it.adherenceCard
                    }
                }
                if (cardToDelete != null && !snoozedCards.contains(cardToDelete)) {
                    MidsReminderManager.deleteHiddenReminder(context, cardToDelete?.reminderGuid)
                }
            }

            val nextAlarm = AlarmUtility.scheduleBatchAdherenceCardSnoozeAlarm(context, snoozedCards, ReminderReceiver::class.java)
            nextAlarm?.let {
                logger.i("Scheduled batch snooze alarm for ${snoozedCards.size} cards: $it")
            }

            snoozedCards.forEach { card ->
                //For the card, just set the alarm to the time of the next alarm found
                card.scheduledAlarm = DateUtil.formatDateAsISO8601String(nextAlarm!!)
                try {
                    // A database error for one card is printed and the loop goes on, so the
                    // remaining cards are still saved and their status updated.
                    databaseHelper.createOrUpdate(context, card)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
                AdherenceCardsUtility.updateCardStatus(context, card)
            }

            action.setValue(if (promptForTesting)
                AdherenceCardsActivityAction.PromptForTesting
            else
                AdherenceCardsActivityAction.FinishAdherenceCardsActivity)
        } else {
            action.setValue(AdherenceCardsActivityAction.ShowNext)
            updateCountLabel()
        }
    }

    private fun save(card: GKAdherenceCard, bg: Float?) {
        try {
            // The alarm time is captured before updateCardAlarmAndSave moves it forward, so the
            // note or medication is dated at the reminder's due time, not at its next one.
            val originalAlarmDate = card.scheduledAlarm
            // An insulin or medication confirmation without a quantity stops here. The error is
            // shown, nothing is saved, the card stays current, and the early return also skips the
            // final updateCardStatus.
            if ((card.type.isInsulin() || card.type == GKAdherenceCard.AdherenceCardType.MEDICATION) && bg == null) {
                action.setValue(AdherenceCardsActivityAction.SetQuantityError)
                return
            }
            // Rescheduling comes first for every card type. A card type matched by none of the
            // branches below is rescheduled but does not advance.
            updateCardAlarmAndSave(card)

            when {
                card.type == GKAdherenceCard.AdherenceCardType.TEST
                        || card.type == GKAdherenceCard.AdherenceCardType.MIDS_CHECK_FASTING_BG -> {
                    promptForTesting = true
                    nextCard()
                }
                card.type.isInsulin() || card.type == GKAdherenceCard.AdherenceCardType.MEDICATION -> {
                    // saveMedication returns false only for a null bg, and the guard above already
                    // excludes that, so this branch goes on to the MIDS check.
                    if (saveMedication(card, originalAlarmDate!!, bg)) {
                        val medicationName = when {
                            // MIDS cards take their name from the treatment plan, so the MIDS
                            // insulin comparison below uses the plan's insulin name rather than
                            // the card text.
                            card.type.isMids() || card.name == "::midsHiddenReminderShow::" ->
                                MidsManager.sharedInstance().treatmentPlan!!.insulinTypeWithRightsSymbol
                            else -> card.name
                        }

                        MidsManager.sharedInstance().run {
                            if (state.hasActivePlan() && isEqualToMidsInsulin(medicationName)) {
                                // A dose outside the plan's safe range sends MidsOutsideSafeDose
                                // with the plan and dose, and nextCard is not called from here.
                                if (isOutsideSafeRangeOrAboveMax(bg!!.toDouble())) {
                                    action.setValue(AdherenceCardsActivityAction.MidsOutsideSafeDose(this@run, bg))
                                } else {
                                    nextCard()
                                }
                            } else {
                                nextCard()
                            }
                        }
                    }
                }
                card.type == GKAdherenceCard.AdherenceCardType.OTHER -> {
                    saveNote(card, originalAlarmDate!!)
                    nextCard()
                }
            }
        } catch (e: SQLException) {
            // The error is printed and swallowed, and the card status is still updated below.
            // nextCard may not have been reached, so the sequence can stay on this card.
            e.printStackTrace()
        }
        AdherenceCardsUtility.updateCardStatus(context, card)
    }

    private fun saveNote(card: GKAdherenceCard, taskDate: String) {
        val note = GKNote()

        note.comments = card.text

        // The note is dated at the reminder's due time passed through makeDateGMT, not at the
        // moment of confirming.
        note.timestampGMT = DateUtil.makeDateGMT(DateUtil.parseDateFromISO8601String(taskDate))

        // We are creating the note, so let's set sync timestamp to now
        val serverOffset = AppPreferences.getServerOffset(context)
        note.setSyncTimestampToNow(context, serverOffset)

        // Save to database
        databaseHelper.createOrUpdate(context, note)
        note.logger.d(Logging.Tags.NONE, "Created GKNote, guid = " + note.guid)
    }

    private fun saveMedication(card: GKAdherenceCard, taskDate: String, bg: Float?): Boolean {
        if (bg == null) {
            action.setValue(AdherenceCardsActivityAction.SetQuantityError)
            return false
        } else {
            val quantity = bg.toDouble()
            // MIDS cards and hidden MIDS cards are recorded as the plan's insulin with type
            // "Insulin". Other cards use their own name and medicationType.
            val medicationName = if (card.type.isMids() || MidsReminderManager.isMidsHiddenCardShow(card)) {
                MidsManager.sharedInstance().treatmentPlan?.insulinTypeWithRightsSymbol
            } else {
                card.name
            }

            // The unit is chosen by card type: for example, a MEDICATION card confirmed with 500
            // is stored as 500 mg, and an insulin card with 4 as 4 units.
            val quantityUnit = if (card.type.isInsulin()) "units" else "mg"

            val medicationType =
                if (card.type.isMids() || MidsReminderManager.isMidsHiddenCardShow(card)) "Insulin" else card.medicationType
            val medication = GKMedication.newInstance(
                medicationName, quantity, quantityUnit, medicationType, card.medicationReference
            )

            medication.timestampGMT = DateUtil.makeDateGMT(DateUtil.parseDateFromISO8601String(taskDate))

            // We are creating the medication, so let's set sync timestamp to now
            medication.setSyncTimestampToNow(context, AppPreferences.getServerOffset(context))

            //Map GKMedication properties
            medication.manuallyEnteredText = card.manuallyEnteredText
            medication.medicationReference = card.medicationReference
            // insulinType is copied only when the card has a medication reference and newInstance
            // produced a GKInsulin.
            card.medicationReference?.let {
                if (medication is GKInsulin) {
                    medication.insulinType = card.medicationReference?.insulinType
                }
            }

            //Save to database
            databaseHelper.createOrUpdate(context, medication)
            medication.logger.d("Created GKMedication, guid = " + medication.guid)
            return true
        }
    }

    /**
     * Skipping reschedules the card to its next alarm without recording any medication or note. A
     * database error still lets the status update and the advance happen.
     */
    private fun skip(card: GKAdherenceCard) {
        try {
            updateCardAlarmAndSave(card)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        AdherenceCardsUtility.updateCardStatus(context, card)
        nextCard()
    }

    private fun snooze(card: GKAdherenceCard) {
        snoozedCards.add(card)
        nextCard()
    }

    private fun updateCardAlarmAndSave(card: GKAdherenceCard) {
        // scheduledAlarm and originalAlarm both move to the next computed time, so the card leaves
        // the occurrence just handled.
        val nextAlarm = AdherenceCardsUtility.getNextAlarmTimeForAdherenceCard(card, databaseHelper)
        val formattedNextAlarm = DateUtil.formatDateAsISO8601String(nextAlarm)
        card.scheduledAlarm = formattedNextAlarm
        card.originalAlarm = formattedNextAlarm
        databaseHelper.createOrUpdate(context, card)
    }

    private fun updateCountLabel() {
        // The label shows a one-based position over the total: for example, index 0 of 4 cards
        // passes "1" and "4".
        countText.setValue(context.getString(R.string.amount_of_total, (currentCard + 1).toString(), (cardViews.value?.size
            ?: 0).toString()))
    }

}
