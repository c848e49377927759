/*
 * Shows one adherence reminder card and reports the user's choice through AdherenceCardListener.
 * The card's type picks one of three layouts, and the OK, snooze and skip buttons are wired for
 * every type. Insulin and medication cards also let the user edit the quantity and the taken time.
 * Each time option writes its result back into mCard.scheduledAlarm, so onConfirm gets the edited
 * card. For insulin under an active MIDS plan, OK first checks the even-dose rule and any earlier
 * dose, then confirms. mOriginalScheduledAlarm keeps the starting time so the "on time" option can
 * restore it.
 */
package com.garvelin.logbook.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLogging.ParamMap;
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent;
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty;
import com.garvelin.i18n.InputUtility;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher;
import com.garvelin.mids.core.MidsDialogManager;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.core.MidsReminderManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class AdherenceCardView extends LinearLayout {

    private final Logging logger = Logging.getLoggerForThisClass();
    private final GKAdherenceCard mCard;
    private final AdherenceCardListener mListener;
    /**
     * Assigned at the start of initView, before setupInsulinMedicationCardUI reads it for string
     * formatting and the time picker.
     */
    private Context mContext;
    /**
     * Snapshot of the card's scheduled time taken before any edit; the "on time" option copies it
     * back into mCard.
     */
    private String mOriginalScheduledAlarm;

    public interface AdherenceCardListener {
        void onDisplayPiPage(String url);

        void onConfirm(GKAdherenceCard card, Float quantity);

        void onSnooze(GKAdherenceCard card);

        void onSkip(GKAdherenceCard card);
    }

    /**
     * initView runs inside the constructor, so mCard and mListener must be set first: they choose
     * the layout and are captured by the click handlers.
     */
    public AdherenceCardView(Context context, GKAdherenceCard card, AdherenceCardListener listener) {
        super(context);
        mCard = card;
        mListener = listener;
        initView(context);
    }

    /**
     * A null input gives an empty string; otherwise the ISO-8601 text is parsed and formatted as
     * day plus time, in 12- or 24-hour form per the device setting.
     */
    private String getDayTimeString(String dateString) {
        if (dateString == null) {
            return "";
        }

        Date date = DateUtil.parseDateFromISO8601String(dateString);
        return LocalizedDateUtil.formatDayTime(DateUtil.is24HourFormat(getContext()), date);
    }

    /**
     * Returns null for card types other than medication or insulin, and when the quantity field
     * can't be parsed, because the ParseException is swallowed.
     */
    private Float getQuantityForMedicationInsulinCard() {
        // Get reminders quantity
        Float quantity = null;
        if (mCard.type == GKAdherenceCard.AdherenceCardType.MEDICATION || mCard.type.isInsulin()) {
            EditText qty = findViewById(R.id.txtQuantity);
            try {
                quantity = InputUtility.getEditTextFloatObject(qty);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return quantity;
    }

    private void initView(final Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The chosen layout must provide the lblTime, btnOk, btnSnooze and btnSkip views looked up
        // below; test cards get no extra setup.
        switch (mCard.type) {
            case OTHER:
                inflater.inflate(R.layout.view_reminder_custom, this);
                ((GarvelinTextView) findViewById(R.id.lblText)).setText(mCard.text);
                break;
            case INSULIN:
            case MEDICATION:
            case MIDS_INJECT_LAI:
                inflater.inflate(R.layout.view_reminder_insulin_medication, this);
                setupInsulinMedicationCardUI();
                break;
            case TEST:
            case MIDS_CHECK_FASTING_BG:
                inflater.inflate(R.layout.view_reminder_test, this);
                break;
            default:
                break;
        }

        GarvelinTextView timeText = findViewById(R.id.lblTime);
        // With a null originalAlarm the label reads the "scheduled" prefix followed by a blank.
        String timeStr = context.getString(R.string.scheduled_colon) + " " + getDayTimeString(mCard.originalAlarm);
        timeText.setText(timeStr);

        findViewById(R.id.btnOk).setOnClickListener(view -> {
            final MidsManager midsManager = MidsManager.sharedInstance();
            // && binds tighter than ||, so this means an active plan AND (an insulin card matching
            // the MIDS insulin OR a MIDS LAI injection card).
            if (midsManager.getState().hasActivePlan() &&
                    (mCard.type == GKAdherenceCard.AdherenceCardType.INSULIN && midsManager.isEqualToMidsInsulin(mCard.name) ||
                            mCard.type == GKAdherenceCard.AdherenceCardType.MIDS_INJECT_LAI)) {
                final GKInsulin last = midsManager.getUserEnteredInsulinForDate(null);
                final Float quantity = getQuantityForMedicationInsulinCard();

                if (quantity != null) {
                    // The remainder test on a Float rejects fractions as well as odd numbers: 5.0
                    // % 2 = 1 and 4.5 % 2 = 0.5 both show the dialog, while 4.0 passes.
                    if (midsManager.getTreatmentPlan().isOnlyEvenDosedInsulin() && quantity % 2 != 0) {
                        MidsDialogManager.getAlertDialogForOnlyEvenDosedInsulin(context).show();
                    } else if (last == null) {
                        proceedWithInsulinConfirmation();
                    } else {
                        // An earlier entered dose exists, so confirmation is handed to the
                        // second-dose dialog as its callback instead of running now.
                        MidsDialogManager.getAlertDialogForSecondDose(context, last, this::proceedWithInsulinConfirmation).show();
                    }
                } else {
                    // Without a quantity nothing is confirmed; the user only gets a non-cancelable
                    // error dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false).setTitle(R.string.error).setMessage(R.string.please_set_quantity)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            } else {
                proceedWithInsulinConfirmation();
            }

            // Logged on every OK tap, even when a dialog stops the confirmation.
            logMidsEvent("log_this");
        });

        findViewById(R.id.btnSnooze).setOnClickListener(view -> {
            mListener.onSnooze(mCard);
            logAdherenceEventWithParameters(mCard.type, "Snooze 15 Min");
            logMidsEvent("remind_me");
        });

        findViewById(R.id.btnSkip).setOnClickListener(view -> {
            mListener.onSkip(mCard);
            logAdherenceEventWithParameters(mCard.type, "Skip");
            logMidsEvent("skip");
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setupInsulinMedicationCardUI() {
        final LinearLayout timeViewLayout = findViewById(R.id.linTime);
        final GarvelinTextView selectedText = findViewById(R.id.lblScheduledTime);
        mOriginalScheduledAlarm = mCard.scheduledAlarm;
        selectedText.setText(getDayTimeString(mOriginalScheduledAlarm));

        // Tapping the time shows the options row; each option below sets it back to INVISIBLE,
        // which keeps its space in the layout.
        selectedText.setOnClickListener(view -> timeViewLayout.setVisibility(View.VISIBLE));

        ((GarvelinTextView) findViewById(R.id.lblUnitsText))
                .setText(mCard.type.isInsulin() ? R.string.units_capitalized : R.string.mg_capitalized);

        GarvelinTextView title = findViewById(R.id.lblTitle);
        GarvelinTextView generic = findViewById(R.id.lblGeneric);

        final EditText qty = findViewById(R.id.txtQuantity);
        qty.clearFocus();

        // MIDS cards take their title and starting dose from the treatment plan; this branch
        // attaches no input filter or Enter-key handler.
        if (mCard.type.isMids() || MidsReminderManager.isMidsHiddenCardShow(mCard)) {
            GKTreatmentPlan plan = MidsManager.sharedInstance().getTreatmentPlan();
            title.setText(String.format(mContext.getString(R.string.add_your_insulin_dose, plan.getInsulinTypeWithRightsSymbol())));
            float currentDose = MidsManager.sharedInstance().getCurrentDose(plan);
            qty.setText(InputUtility.formatNumber(currentDose, 2, false));
        } else {
            // The generic name becomes the title only when the card has no name; the generic
            // subtitle appears only alongside a real name.
            if (mCard.name == null && mCard.medicationReference != null && mCard.medicationReference.generic != null) {
                title.setText(mCard.medicationReference.generic);
            } else {
                title.setText(mCard.name);

                if (mCard.medicationReference != null && mCard.medicationReference.generic != null) {
                    generic.setText(mCard.medicationReference.generic);
                    generic.setVisibility(View.VISIBLE);
                } else {
                    generic.setVisibility(View.GONE);
                }
            }
            // Filter and watcher are attached before setText, so the prefilled quantity also
            // passes through them.
            qty.setFilters(new InputFilter[]{new InputUtility.NumberInputFilter(4, 2)});
            qty.addTextChangedListener(new SwitchDecimalTextWatcher(qty));
            qty.setText(InputUtility.formatNumberTwoDecimalOptionalWithoutThousandsSeparator(mCard.quantity));
            qty.setOnEditorActionListener((v, actionId, event) -> {
                // Only an Enter key-down hides the keyboard and consumes the event; every other
                // action returns false for default handling.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                } else {
                    return false;
                }
            });
        }

        GarvelinTextView originalButton = findViewById(R.id.lblOnTime);
        // Built before any edit, so this shows the same time as mOriginalScheduledAlarm.
        String onTime = String.format(mContext.getResources().getString(R.string.on_time_format),
                getDayTimeString(mCard.scheduledAlarm));
        originalButton.setText(onTime);

        originalButton.setOnClickListener(v -> {
            mCard.scheduledAlarm = mOriginalScheduledAlarm;
            selectedText.setText(getDayTimeString(mCard.scheduledAlarm));
            timeViewLayout.setVisibility(View.INVISIBLE);
        });

        String now = String.format(mContext.getResources().getString(R.string.now_format),
                LocalizedDateUtil.formatDateTimeLocal(getContext(), new Date()));
        GarvelinTextView nowButton = findViewById(R.id.lblNow);
        nowButton.setText(now);

        nowButton.setOnClickListener(v -> {
            mCard.scheduledAlarm = DateUtil.formatDateAsISO8601String(new Date());
            selectedText.setText(getDayTimeString(mCard.scheduledAlarm));
            timeViewLayout.setVisibility(View.INVISIBLE);
        });

        GarvelinTextView pickerButton = findViewById(R.id.lblPickTime);

        pickerButton.setOnClickListener(v -> {
            // The picker opens on the card's current time, which may already have been changed by
            // "now" or an earlier pick.
            Date originalDate = DateUtil.parseDateFromISO8601String(mCard.scheduledAlarm);
            Calendar originalTime = Calendar.getInstance();
            originalTime.setTime(originalDate);

            TimePickerDialog timePickerDialog = new TimePickerDialog(mContext,
                    (view, hourOfDay, minute) -> {
                        // The calendar starts at the current moment and only hour and minute are
                        // replaced, so the date is today and seconds come from now: picking 08:30
                        // at 14:05:17 gives today 08:30:17.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        mCard.scheduledAlarm = DateUtil.formatDateAsISO8601String(cal.getTime());
                        selectedText.setText(getDayTimeString(mCard.scheduledAlarm));
                        timeViewLayout.setVisibility(View.INVISIBLE);
                    },
                    originalTime.get(Calendar.HOUR_OF_DAY),
                    originalTime.get(Calendar.MINUTE),
                    DateUtil.is24HourFormat(getContext()));
            timePickerDialog.setTitle(R.string.schedule_time);

            // The dialog is shown only when the context is an Activity that is not finishing;
            // otherwise the tap does nothing.
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                if (!activity.isFinishing()) {
                    timePickerDialog.show();
                }
            }
        });

        Button okButton = findViewById(R.id.btnOk);
        int textId = mCard.type.isInsulin() ? R.string.add_insulin : R.string.i_took_it;
        okButton.setText(textId);
    }

    public GKAdherenceCard getAdherenceCard() {
        return mCard;
    }

    /**
     * Maps the card type to a label; MIDS types and OTHER fall to "Custom". An "Ok" button becomes
     * "Tested", "Done" or "Took It" by type, and any other label is stored as given.
     */
    public static void logAdherenceEventWithParameters(GKAdherenceCard.AdherenceCardType cardType, String button) {
        ParamMap params = new ParamMap();
        switch (cardType) {
            case MEDICATION:
                params.put(EventProperty.CARD_TYPE, "Medication");
                break;
            case INSULIN:
                params.put(EventProperty.CARD_TYPE, "Insulin");
                break;
            case TEST:
                params.put(EventProperty.CARD_TYPE, "Blood Sugar");
                break;
            default:
                params.put(EventProperty.CARD_TYPE, "Custom");
                break;
        }

        if (button.equals("Ok")) {
            switch (cardType) {
                case TEST:
                    params.put(EventProperty.BUTTON, "Tested");
                    break;
                case OTHER:
                    params.put(EventProperty.BUTTON, "Done");
                    break;
                default:
                    params.put(EventProperty.BUTTON, "Took It");
                    break;
            }
        } else {
            params.put(EventProperty.BUTTON, button);
        }
    }

    private void logMidsEvent(String clickedButton) {
        EventLogging.logEvent(AnalyticsEvent.ADHERENCE_CARD_NOTIFICATION, EventProperty.CLICKED_BUTTON, clickedButton);
    }

    /**
     * Reads the quantity field again at confirmation time, so edits made while a dialog was open
     * are included.
     */
    private void proceedWithInsulinConfirmation() {
        mListener.onConfirm(mCard, getQuantityForMedicationInsulinCard());
        logAdherenceEventWithParameters(mCard.type, "Ok");
    }
}
