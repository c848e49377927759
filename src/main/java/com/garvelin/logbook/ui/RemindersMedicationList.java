/*
 * A vertical list of up to five editable medication or insulin rows, each with a name picker, an
 * amount field, a hidden guid field, and add and delete buttons. addRow inflates each row and tags
 * it with a random UUID. That tag is how a delete click or a choice returned from the picker
 * dialog finds its row again. Only the last row shows its add button, and that button is hidden
 * once five rows exist or the list is locked. setInsulinList and setLocked affect only rows added
 * afterwards, and setActivity must be called before a name is tapped because the picker adapter is
 * built with it.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.gkmodels.meds.GKMedicationReference;
import com.garvelin.data.models.MedicationConstants;
import com.garvelin.i18n.InputUtility;
import com.garvelin.library.adapter.MedicationListAdapter;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.DialogUtility;
import com.garvelin.logbook.R;
import com.garvelin.logbook.activity.reminders.SetReminderActivity;
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.Logging;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RemindersMedicationList extends LinearLayout {

  private static final Logging logger = Logging.getLoggerForThisClass();

  /**
   * addRow ignores calls once this many rows exist and hides the last row's add button when the
   * count reaches it.
   */
  private static final int MAX_ROWS = 5;
  private Context context;
  private LayoutInflater inflater;
  private RemindersMedicationListListener mListener;
  private SetReminderActivity mActivity;
  /**
   * When true, new rows get no delete action, disabled inputs and no add button on the last row;
   * rows already present keep their state.
   */
  private boolean mIsLocked;
  /**
   * Chooses insulin or general medication labels, hints and picker for rows added after it is set.
   */
  private boolean isInsulin;
  public static final int AFTER_DECIMAL = 2;
  /**
   * The picker dialog opened most recently; each tap on a name overwrites it, and each selection
   * listener dismisses it.
   */
  private AlertDialog medicationSelectionDialog;
  /**
   * UUID of the row whose medication picker was opened last; medicationListener writes its choice
   * into that row.
   */
  private UUID currentMedicationUUID;
  /**
   * Row UUID for the insulin picker, kept apart from the medication one so each listener targets
   * its own row.
   */
  private UUID currentInsulinUUID;

  public RemindersMedicationList(Context context) {
    super(context);
    init(context);
  }

  public RemindersMedicationList(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);

  }

  private void init(Context context) {
    this.context = context;
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.isInsulin = false;
  }

  /**
   * A null card adds an empty row. Otherwise the card's fields fill the row, and type.isMids()
   * decides whether the dose and name come from the treatment plan instead of the card.
   */
  public void addRow(GKAdherenceCard medication) {
    boolean existingMedication = medication != null;
    if (!existingMedication) {
      this.addRow(existingMedication, false, "", 0f, "", "", null);
    } else {
      this.addRow(existingMedication, medication.type.isMids(), medication.name, medication.quantity, medication.medicationType, medication.medicationGuid, medication.medicationReference);
    }
  }

  /**
   * Builds one row and appends it, keeping the add button only on the last row. An existing
   * medication has its name, amount and type tag filled in and shown in black. An empty row keeps
   * its layout colour and has no type tag, so getMedicationList skips it until a picker choice
   * sets the tag.
   */
  public void addRow(boolean existingMedication, boolean isChoosingLongActing, String medicationName, Float quantity, String medicationType, String medicationGuid, GKMedicationReference medicationReference) {
    int num_rows = this.getChildCount();
    // do NOT add a row if there are already 5
    if (num_rows >= MAX_ROWS) {
      return;
    }

    // We will add a new row so change previous last row button to hidden
    if (num_rows > 0) {
      setAddAnotherRowButtonVisibility(num_rows - 1, View.INVISIBLE);
    }

    View rowView = this.inflater.inflate(R.layout.reminders_medication_listview_row, this, false);

    // Used to keep track of which row I am on
    UUID rowUUID = UUID.randomUUID();
    // The tag is the only row identity: findRowWithUUID and removeRow cast and compare it, so
    // every child of this layout must carry a UUID tag.
    rowView.setTag(rowUUID);

    View addAnotherRowButton = rowView.findViewById(R.id.add_more_row_button);
    // Set on every new row, but setAddAnotherRowButtonVisibility hides the button and clears the
    // listener on a row once another row is added after it.
    addAnotherRowButton.setOnClickListener(addRowListener);

    View deleteRowButton = rowView.findViewById(R.id.delete_button);
    // Locked rows get an invisible delete button with no listener, so they cannot be removed from
    // the UI.
    if (this.mIsLocked) {
      deleteRowButton.setVisibility(View.INVISIBLE);
    } else {
      deleteRowButton.setVisibility(View.VISIBLE);
      deleteRowButton.setOnClickListener(removeRowListener);
    }

    GarvelinTextView medicationNameTextView = rowView.findViewById(R.id.medication_spinner);
    GarvelinTextView genericNameTextView = rowView.findViewById(R.id.generic_text_view);
    TextView guidTextView = rowView.findViewById(R.id.guid_text_view);
    // Without a guid the view keeps its layout text; getMedicationList reads this text back as the
    // guid.
    if (medicationGuid != null && !medicationGuid.isEmpty()) {
      guidTextView.setText(medicationGuid);
    }

    // The generic line starts hidden and is shown further down only when an existing medication
    // has both a name and a non-empty generic name.
    genericNameTextView.setVisibility(View.GONE);

    EditText medicationAmountEditText = rowView.findViewById(R.id.reminders_units_edittext);
    medicationAmountEditText.setFilters(new InputFilter[]{new InputUtility.NumberInputFilter(4, 2)});
    medicationAmountEditText.addTextChangedListener(new SwitchDecimalTextWatcher(medicationAmountEditText));
    // Hide the keyboard when enter is pressed
    medicationAmountEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
      // Only an ENTER key-down hides the keyboard and consumes the action. A null event, as sent
      // for IME action buttons, or any other key returns false, so default handling continues.
      if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        return true;
      }
      return false;
    });
    if (this.isInsulin) {
      medicationNameTextView.setText(R.string.insulin);
      medicationAmountEditText.setHint(R.string.units);
      View.OnClickListener onClickListener = view -> {
        // The clicked view sits two levels below the row, so its grandparent is the row whose UUID
        // tag is stored for insulinListener.
        View parent = (View) view.getParent().getParent();
        TextView medicationNameTextViewRef = parent.findViewById(R.id.medication_spinner);
        currentInsulinUUID = (UUID) parent.getTag();
        MedicationListAdapter medicationListAdapter = new MedicationListAdapter(mActivity, insulinListener, MedicationConstants.MedicationType.INSULIN,
          false, false, true);
        // Text turns black only once a selection is made, so a row still showing its placeholder
        // passes an empty custom name.
        medicationListAdapter.setCustomMedicationName(getCustomMedicationName(medicationNameTextViewRef));
        // The returned dialog is kept so insulinListener can dismiss it after a choice.
        medicationSelectionDialog = DialogUtility.showMedicationSelectionDialog(this.context, medicationListAdapter, this.context.getResources().getString(R.string.insulin));
      };

      medicationNameTextView.setOnClickListener(onClickListener);
      genericNameTextView.setOnClickListener(onClickListener);
    } else {

      medicationNameTextView.setText(R.string.medication);
      medicationAmountEditText.setHint(R.string.mg);
      View.OnClickListener onClickListener = view -> {
        View parent = (View) view.getParent().getParent();
        TextView medicationNameTextViewRef = parent.findViewById(R.id.medication_spinner);
        // Stores the row for medicationListener, which finds it by this UUID once a choice is
        // made.
        currentMedicationUUID = (UUID) parent.getTag();
        MedicationListAdapter medicationListAdapter = new MedicationListAdapter(mActivity, medicationListener, MedicationConstants.MedicationType.ORAL_INJECTABLE,
          true, true, true);
        medicationListAdapter.setCustomMedicationName(getCustomMedicationName(medicationNameTextViewRef));
        medicationSelectionDialog = DialogUtility.showMedicationSelectionDialog(this.context, medicationListAdapter, this.context.getResources().getString(R.string.medication));
      };
      medicationNameTextView.setOnClickListener(onClickListener);
      genericNameTextView.setOnClickListener(onClickListener);
    }

    if (existingMedication) {
      // When this flag is set, the passed name and quantity are ignored. The dose comes from
      // MidsManager's current treatment plan, formatted to two decimals, and the name comes from
      // the plan's insulin type. No type tag is set on this path, so getMedicationList skips such
      // a row.
      if (isChoosingLongActing) {
        MidsManager midsManager = MidsManager.sharedInstance();
        GKTreatmentPlan treatmentPlan = midsManager.getTreatmentPlan();

        medicationAmountEditText.setText(InputUtility.formatNumber((float) midsManager.getCurrentDose(treatmentPlan), 2, false));
        medicationNameTextView.setText(treatmentPlan.getInsulinTypeWithRightsSymbol());
      } else {
        medicationAmountEditText.setText(InputUtility.formatNumberTwoDecimalOptionalWithoutThousandsSeparator(quantity));
        medicationNameTextView.setText(medicationName);
        // A null or empty name falls back to the reference's generic name on the main line. When a
        // name exists and a non-empty generic is available, the generic appears on its own line
        // beneath it. Example: name "" with generic G shows only G.
        if (medicationReference != null && medicationReference.generic != null && !medicationReference.generic.isEmpty() && (medicationName == null || medicationName.isEmpty())) {
          medicationNameTextView.setText(medicationReference.generic);
          genericNameTextView.setVisibility(View.GONE);
        } else {
          if (medicationReference != null && medicationReference.generic != null && !medicationReference.generic.isEmpty()) {
            genericNameTextView.setVisibility(View.VISIBLE);
            genericNameTextView.setText(medicationReference.generic);
          }
        }

        // A missing reference is only logged; the row is still filled from the given name and
        // quantity.
        if (medicationReference == null) {
          logger.e("medReference should not be null from existing adherence card or chosen adherence card in RemidnersMedicationsList");
        }
        // The type tag marks the row as filled; getMedicationList includes only rows whose name
        // view has a tag.
        medicationNameTextView.setTag(medicationType);
      }

      // Black text is what getCustomMedicationName treats as a real name rather than the
      // placeholder.
      medicationNameTextView.setTextColor(Color.BLACK);
      medicationAmountEditText.setTextColor(Color.BLACK);
    }

    // Locking disables the inputs after they are filled, so the values stay visible but cannot be
    // edited.
    if (mIsLocked) {
      medicationNameTextView.setEnabled(false);
      genericNameTextView.setEnabled(false);
      medicationAmountEditText.setEnabled(false);
    }

    this.addView(rowView);

    // Recounted after addView to decide whether the new last row keeps its add button. Example: an
    // unlocked list going from 2 to 3 rows leaves the third row's add button visible.
    num_rows = this.getChildCount();
    // We have reached the max rows
    if (num_rows == MAX_ROWS) {
      setAddAnotherRowButtonVisibility(num_rows - 1, View.INVISIBLE);
    } else if (mIsLocked && num_rows > 0) {
      // A locked list cannot get more rows
      setAddAnotherRowButtonVisibility(num_rows - 1, View.INVISIBLE);
    }
  }

  /**
   * Linear scan comparing each child's UUID tag with the given one; returns null when no row
   * matches.
   */
  private View findRowWithUUID(UUID uuid) {
    for (int i = 0; i < this.getChildCount(); i++) {
      View child = this.getChildAt(i);
      UUID rowUUID = (UUID) child.getTag();
      if (rowUUID.equals(uuid)) {
        return child;
      }
    }
    return null;
  }

  /**
   * Removes the first row whose tag matches, then shows the new last row's add button and
   * re-attaches its listener. It then hides the keyboard and notifies the listener if the list is
   * now empty. An unknown UUID removes nothing but still runs those later steps.
   */
  private void removeRow(UUID uuid) {
    int childToRemove = -1;
    // Figure out what child it is
    for (int i = 0; i < this.getChildCount(); i++) {
      View child = this.getChildAt(i);
      UUID rowUUID = (UUID) child.getTag();
      if (rowUUID.equals(uuid)) {
        childToRemove = i;
        break;
      }
    }
    if (childToRemove != -1) {
      this.removeViewAt(childToRemove);
    }

    // If we removed a row we need to show the add another row button
    // on the new Last Row
    int num_rows = this.getChildCount();
    if (num_rows > 0) {
      setAddAnotherRowButtonVisibility(num_rows - 1, View.VISIBLE);
    }

    hideKeyboard();

    // If there are no rows left notify listener
    if (num_rows == 0 && mListener != null) {
      mListener.onLastRowDelete();
    }
  }

  /**
   * Visibility and click listener change together: an invisible button also loses addRowListener,
   * so it cannot add rows, and any other value restores it. index must be a valid child position.
   */
  private void setAddAnotherRowButtonVisibility(int index, int visible) {
    View rowView = this.getChildAt(index);
    View addRowButton = rowView.findViewById(R.id.add_more_row_button);
    addRowButton.setVisibility(visible);
    if (visible == View.INVISIBLE) {
      addRowButton.setOnClickListener(null);
    } else {
      addRowButton.setOnClickListener(addRowListener);
    }
  }

  /**
   * Rebuilds GKMedication objects from the rows on screen, in row order. Rows whose name view has
   * no type tag are skipped. The dose is parsed from the amount field, and a parse failure leaves
   * it null. The reference is looked up in the database by the row's guid text, and a null result
   * marks the medication as manually entered.
   */
  public ArrayList<GKMedication> getMedicationList() {
    ArrayList<GKMedication> medication_list = new ArrayList<>();
    GarvelinDatabaseHelper dbHelper = DatabaseHelper.getHelper(this.context);
    for (int i = 0; i < this.getChildCount(); i++) {
      View row = this.getChildAt(i);
      EditText dose = row.findViewById(R.id.reminders_units_edittext);
      GarvelinTextView medication = row.findViewById(R.id.medication_spinner);
      GarvelinTextView guidTextView = row.findViewById(R.id.guid_text_view);
      GarvelinTextView genericTextView = row.findViewById(R.id.generic_text_view);
      String medicationName = medication.getText().toString();
      String genericName = genericTextView.getText().toString();
      String medicationGuid = guidTextView.getText().toString();
      if (medication.getTag() != null) {
        String medication_type = medication.getTag().toString();
        Double value = null;
        try {
          value = InputUtility.getEditTextDoubleObject(dose);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        GKMedicationReference medicationReference = dbHelper.getGKMedicationReferenceFromGuid(medicationGuid);
        GKMedication gkMedication = GKMedication.newInstance(medicationName, value, null, medication_type, medicationGuid, medicationReference);
        gkMedication.manuallyEnteredText = medicationReference == null;
        medication_list.add(gkMedication);
      }
    }

    return medication_list;
  }

  /**
   * Adds one prefilled row per medication in list order, so rows past MAX_ROWS are dropped.
   * hasMids applies to every row. Each value must be non-null because it is unboxed to a float.
   */
  public void setSelectedMedications(boolean hasMids, List<GKMedication> selectedMedications) {
    for (int i = 0; i < selectedMedications.size(); i++) {
      GKMedication selectedMedication = selectedMedications.get(i);
      addRow(true, hasMids, selectedMedication.name, selectedMedication.value.floatValue(), selectedMedication.getType(), selectedMedication.medicationGuid, selectedMedication.medicationReference);
    }
  }

  public void setActivity(SetReminderActivity activity) {
    this.mActivity = activity;
  }

  public void setInsulinList(boolean isInsulinList) {
    this.isInsulin = isInsulinList;
  }

  public void setListener(RemindersMedicationListListener listener) {
    this.mListener = listener;
  }

  /**
   * Affects only rows added afterwards, so call it before setSelectedMedications to lock prefilled
   * rows.
   */
  public void setLocked(boolean locked) {
    this.mIsLocked = locked;
  }

  /**
   * The text only counts as a custom medication name when it is displayed in black text color
   */
  private String getCustomMedicationName(TextView medicationNameTextViewRef) {
    String customMedicationName = medicationNameTextViewRef.getText().toString();
    if (medicationNameTextViewRef.getCurrentTextColor() != Color.BLACK) {
      customMedicationName = "";
    }
    return customMedicationName;
  }

  /**
   * Every add button ends here: a null card adds an empty row, still subject to the MAX_ROWS cap.
   */
  private final View.OnClickListener addRowListener = (view) -> addRow(null);

  private final View.OnClickListener removeRowListener = (view) -> {
    // The delete button's direct parent is taken as the row, whereas the name views sit one level
    // deeper.
    View parent = (View) view.getParent();
    UUID uuid = (UUID) parent.getTag();
    removeRow(uuid);
  };

  /**
   * Uses the focused child's window token, falling back to android.R.id.content searched within
   * this layout; if neither is found the keyboard is left as it is.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    View view = this.getFocusedChild();
    if (view == null) {
      view = this.findViewById(android.R.id.content);
    }
    if (null != view) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Fills the row recorded in currentMedicationUUID with the picked medication. With no entered
   * name, the generic becomes the main text with the more-arrow and the generic line is hidden.
   * With a name and a generic, the generic line is shown and the arrow removed; with a name only,
   * the arrow stays.
   */
  private final MedicationListAdapter.MedicationSelectedListener medicationListener = medication -> {
    View rowView = findRowWithUUID(currentMedicationUUID);
    GarvelinTextView medicationTextView = rowView.findViewById(R.id.medication_spinner);
    GarvelinTextView genericNameTextView = rowView.findViewById(R.id.generic_text_view);
    TextView guidTextView = rowView.findViewById(R.id.guid_text_view);

    guidTextView.setText(medication.medicationGuid);
    // A null reference leaves genericName null, so a choice with neither name nor reference shows
    // empty main text.
    String genericName = medication.medicationReference != null ? medication.medicationReference.generic : null;
    String manuallyEnteredName = medication.name;

    if (manuallyEnteredName == null) {
      medicationTextView.setText(genericName);
      medicationTextView.setVisibility(View.VISIBLE);
      medicationTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.viewmore_arrow, 0);
      genericNameTextView.setVisibility(View.GONE);
    } else {
      medicationTextView.setText(manuallyEnteredName);
      if (genericName != null) {
        genericNameTextView.setText(genericName);
        genericNameTextView.setVisibility(View.VISIBLE);
        medicationTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      } else {
        genericNameTextView.setVisibility(View.GONE);
        medicationTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.viewmore_arrow, 0);
      }
    }

    // Setting the type tag and black colour marks the row as filled for getMedicationList and
    // getCustomMedicationName.
    medicationTextView.setTag(medication.getType());
    medicationTextView.setTextColor(Color.BLACK);
    genericNameTextView.setTextColor(Color.BLACK);
    medicationSelectionDialog.dismiss();
  };

  /**
   * Applies the same filling rules as medicationListener, but to the row in currentInsulinUUID, so
   * insulin and medication choices reach their own rows.
   */
  private final MedicationListAdapter.MedicationSelectedListener insulinListener = medication -> {
    View rowView = findRowWithUUID(currentInsulinUUID);
    TextView insulinTextView = rowView.findViewById(R.id.medication_spinner);
    GarvelinTextView genericNameTextView = rowView.findViewById(R.id.generic_text_view);
    GarvelinTextView guidTextView = rowView.findViewById(R.id.guid_text_view);

    guidTextView.setText(medication.medicationGuid);
    String genericName = medication.medicationReference != null ? medication.medicationReference.generic : null;
    String manuallyEnteredName = medication.name;
    if (manuallyEnteredName == null) {
      insulinTextView.setText(genericName);
      insulinTextView.setVisibility(View.VISIBLE);
      insulinTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.viewmore_arrow, 0);
      genericNameTextView.setVisibility(View.GONE);
    } else {
      insulinTextView.setText(manuallyEnteredName);
      if (genericName != null) {
        genericNameTextView.setText(genericName);
        genericNameTextView.setVisibility(View.VISIBLE);
        insulinTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      } else {
        genericNameTextView.setVisibility(View.GONE);
        insulinTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.viewmore_arrow, 0);
      }
    }

    insulinTextView.setTag(medication.getType());
    insulinTextView.setTextColor(Color.BLACK);
    genericNameTextView.setTextColor(Color.BLACK);
    // Dismisses the dialog stored when the insulin picker was opened.
    medicationSelectionDialog.dismiss();
  };

  /**
   * Tells the owner that deleting has emptied the list; removeRow calls it only when the count
   * reaches zero and a listener is set.
   */
  public interface RemindersMedicationListListener {
    void onLastRowDelete();
  }
}
