/*
 * Compose UI for editing a logged pen insulin dose in two full-screen steps: choosing a compatible
 * pen, then entering a number of units. EditPenInsulinDoseScreen is the entry point. It reads
 * EditPenInsulinDoseUiState, picks the step from selectState and the overlay dialog from
 * showDialog, and passes user actions back through onScreenEvent or the close callbacks. Both
 * steps share one scaffold: its back arrow goes to the host's back-press dispatcher and its close
 * icon calls onConfirmClose. Both dialogs share one layout. The caller supplies isValidInput,
 * which is applied when the units field is first filled and again on every edit.
 */
package com.garvelin.logbook.activity

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinButtonSize
import com.garvelin.library.ui.compose.GarvelinButtonVariant
import com.garvelin.library.ui.compose.GarvelinPrimaryButtonContent
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.ui.compose.toGkText
import com.garvelin.logbook.R
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDialog
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseSelectState
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseUiState
import com.garvelin.logbook.viewmodel.insulin.SelectableCompatiblePenList

/**
 * Shared dialog layout that stacks the four slots top to bottom in a fixed order: title,
 * description, primary, secondary. The modifier styles the inner Surface, not the dialog window,
 * and onDismiss handles both a cancel button and a dismissal from outside the content.
 */
@Composable
fun EditPenInsulinDialogContent(
    title: @Composable () -> Unit,
    description: @Composable () -> Unit,
    primaryButton: @Composable () -> Unit,
    secondaryButton: @Composable () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The platform Dialog asks to dismiss on a back press or a tap outside, so these close the
    // dialog the same way a cancel button wired to onDismiss does.
    Dialog(
        onDismissRequest = { onDismiss() },
    ) {
        Surface(
            modifier = modifier,
            shape = GarvelinTheme.shapes.defaultSurface,
        ) {
            // The 16dp padding applies to the whole stack, so the slots themselves need no outer
            // spacing.
            Column(modifier = Modifier.padding(16.dp)) {
                title()
                description()
                primaryButton()
                secondaryButton()
            }
        }
    }
}

/**
 * Summarises the pending edit so the user can confirm it. The title and body are both derived from
 * the two edit flags on uiState.
 */
@Composable
fun EditPenInsulinDoseConfirmChangesDialog(
    onDismiss: () -> Unit,
    uiState: EditPenInsulinDoseUiState,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The title says there are changes if either flag is set, and uses the no-changes wording only
    // when neither is set.
    val title =
        if (uiState.hasEditedInsulinId || uiState.hasEditedUnitValue) {
            gkTextOf(R.string.edit_dose_confirm_changes_title)
        } else {
            gkTextOf(R.string.edit_dose_confirm_no_changes_title)
        }

    // Branch order matters: the combined case must come first, or a state with both flags set
    // would match one of the single-flag branches. Example: insulin changed and units unchanged
    // skips the first two branches and lands on the insulin-only text.
    val description =
        when {
            uiState.hasEditedUnitValue && uiState.hasEditedInsulinId -> {
                // Changed both unit and insulin
                if (uiState.hasValidOriginalUnitsNumber()) {
                    // This from-to form is used only when the original unit count is usable;
                    // otherwise the text falls back to the new value alone. A pen with no label is
                    // shown as an empty string. Example: original 4.0 and new 6.5 are printed as
                    // "4" and "6.5".
                    gkTextOf(
                        R.string.edit_dose_confirm_changes_insulin_and_units_from_to,
                        uiState.selectedPen?.label?.asString().orEmpty(),
                        uiState.originalUnitValue.prettyFloatPrint(),
                        uiState.editableUnitValue.prettyFloatPrint(),
                    )
                } else {
                    gkTextOf(
                        R.string.edit_dose_confirm_changes_insulin_and_units_to,
                        uiState.selectedPen?.label?.asString().orEmpty(),
                        uiState.editableUnitValue.prettyFloatPrint(),
                    )
                }
            }

            // Reached only when units changed and the insulin did not, because the combined case
            // is checked first.
            uiState.hasEditedUnitValue -> {
                // Changed Unit only
                if (uiState.hasValidOriginalUnitsNumber()) {
                    gkTextOf(
                        R.string.edit_dose_confirm_changes_units_from_to,
                        uiState.originalUnitValue.prettyFloatPrint(),
                        uiState.editableUnitValue.prettyFloatPrint(),
                    )
                } else {
                    gkTextOf(
                        R.string.edit_dose_confirm_changes_units_to,
                        uiState.editableUnitValue.prettyFloatPrint(),
                    )
                }
            }

            uiState.hasEditedInsulinId -> {
                // Changed Insulin only
                gkTextOf(
                    R.string.edit_dose_confirm_changes_insulin,
                    uiState.selectedPen?.label?.asString().orEmpty(),
                )
            }

            else -> {
                // no changes
                gkTextOf(R.string.edit_dose_confirm_no_changes)
            }
        }
    // OK runs onConfirm. Cancel and any outside dismissal both call onDismiss.
    EditPenInsulinDialogContent(
        title = {
            GarvelinText(text = title)
        },
        description = {
            GarvelinText(
                text = description,
                textAlign = TextAlign.Center,
            )
        },
        primaryButton = {
            GarvelinButton(
                onClick = { onConfirm() },
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact),
            ) {
                GarvelinText(text = gkTextOf(android.R.string.ok))
            }
        },
        secondaryButton = {
            GarvelinButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.SecondaryVariant(),
            ) {
                GarvelinText(text = gkTextOf(android.R.string.cancel))
            }
        },
        onDismiss = onDismiss,
        modifier = modifier,
    )
}

/**
 * Asks whether to throw away unsaved edits. It uses the same layout as the confirm dialog but has
 * fixed text and does not read the ui state.
 */
@Composable
fun EditPenInsulinDoseDiscardChangesDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EditPenInsulinDialogContent(
        title = {
            GarvelinText(text = gkTextOf(R.string.edit_dose_discard_title))
        },
        description = {
            GarvelinText(text = gkTextOf(R.string.edit_dose_discard_description))
        },
        primaryButton = {
            GarvelinButton(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact),
            ) {
                GarvelinText(text = gkTextOf(android.R.string.ok))
            }
        },
        secondaryButton = {
            GarvelinButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.SecondaryVariant(),
            ) {
                GarvelinText(text = gkTextOf(android.R.string.cancel))
            }
        },
        onDismiss = onDismiss,
        modifier = modifier,
    )
}

/**
 * First step: a list of compatible pens shown as toggle-like buttons, plus a Continue button.
 * Selecting a pen only reports it through onSelectPen, so the highlight changes only when the
 * caller passes back a new selectedPen.
 */
@Composable
fun EditPenInsulinDoseInsulinSelectionContent(
    failedLoadPenList: Boolean,
    description: GarvelinTextResource,
    selectablePenList: SelectableCompatiblePenList,
    selectedPen: SelectableCompatiblePen?,
    onSelectPen: (SelectableCompatiblePen) -> Unit,
    onContinue: () -> Unit,
    onConfirmClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val title = gkTextOf(R.string.edit_dose_insulin_title)
    EditPenInsulinDoseScreeenScaffold(
        title = title,
        onConfirmClose = onConfirmClose,
        modifier = modifier,
    ) {
        GarvelinPrimaryButtonContent(
            button = {
                GarvelinButton(
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth(),
                    variant = GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact),
                    enabled = selectedPen != null,
                ) {
                    GarvelinText(text = gkTextOf(R.string.continue_caps))
                }
            },
            modifier = Modifier.fillMaxSize(),
            buttonContainerHeight = 80.dp,
        ) {
            Column {
                GarvelinText(text = description)
                // When loading the pens failed, the list is hidden but the description text is
                // still shown.
                if (!failedLoadPenList) {
                    selectablePenList.items.forEach { pen ->
                        GarvelinButton(
                            onClick = { onSelectPen(pen) },
                            modifier = Modifier.fillMaxWidth(),
                            variant =
                                if (pen == selectedPen) {
                                    GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact)
                                } else {
                                    GarvelinButtonVariant.SecondaryVariant()
                                },
                        ) {
                            // A pen without a label renders as an empty button that can still be
                            // clicked.
                            pen.label?.let { GarvelinText(text = it) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Second step: a text field for the unit count. Every accepted edit is sent out through
 * onSaveUnits, and Save or the keyboard Done action calls onConfirmChanges.
 */
@Composable
fun EditPenInsulinDoseUnitsContent(
    editableUnitValue: String,
    ingressDescription: GarvelinTextResource,
    inputLabel: GarvelinTextResource,
    isValidInput: (String) -> Boolean,
    onSaveUnits: (String) -> Unit,
    onConfirmChanges: () -> Unit,
    onConfirmClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        // The field keeps its own TextFieldValue, saved across configuration changes together with
        // its cursor and selection. It is seeded from editableUnitValue only on first composition;
        // since the call has no keys, later changes to that parameter do not overwrite what the
        // user has typed.
        var editableUnitValueText by rememberSaveable(stateSaver = TextFieldValue.Saver) {
            mutableStateOf(TextFieldValue(editableUnitValue))
        }
        EditPenInsulinDoseScreeenScaffold(
            title = gkTextOf(R.string.edit_dose_number_of_units_title),
            onConfirmClose = onConfirmClose,
        ) {
            GarvelinPrimaryButtonContent(
                button = {
                    GarvelinButton(
                        onClick = onConfirmChanges,
                        modifier = Modifier.fillMaxWidth(),
                        variant = GarvelinButtonVariant.Primary(GarvelinButtonSize.Compact),
                        enabled = editableUnitValueText.text.isNotEmpty() && isValidInput(editableUnitValueText.text),
                    ) {
                        GarvelinText(text = gkTextOf(R.string.button_save))
                    }
                },
                modifier = Modifier.fillMaxSize(),
                contentPadding = 16.dp,
            ) {
                Column {
                    GarvelinText(text = ingressDescription)
                    OutlinedTextField(
                        value = editableUnitValueText,
                        onValueChange = {
                            val newText = it.text
                            if (newText.isEmpty() || isValidInput(newText)) {
                                // allows to clear out the field
                                editableUnitValueText = it
                                // An empty field is also reported here, so the caller sees the
                                // cleared value as well as valid ones.
                                onSaveUnits(newText)
                            }
                        },
                        label = { GarvelinText(text = inputLabel) },
                        keyboardActions = KeyboardActions(onDone = { onConfirmChanges() }),
                    )
                }
            }
        }
    }
}

/**
 * Shared frame for both steps: a flat top bar with back and close icons, and a surface-coloured
 * body.
 */
@Composable
fun EditPenInsulinDoseScreeenScaffold(
    title: GarvelinTextResource,
    onConfirmClose: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The owner is read during composition and may be null. In that case the safe calls turn the
    // back arrow into a no-op.
    val backPressDispatcherOwner = LocalOnBackPressedDispatcherOwner.current
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    GarvelinText(
                        text = title,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { backPressDispatcherOwner?.onBackPressedDispatcher?.onBackPressed() }) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = onConfirmClose) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                    }
                },
                backgroundColor = GarvelinTheme.colorTheme.surface,
                elevation = 0.dp,
            )
        },
        backgroundColor = GarvelinTheme.colorTheme.windowBackground,
    ) {
        // Only the bottom inset comes from the scaffold's inner padding. Padding is applied before
        // background, so the 4dp top gap shows the window background between the bar and the
        // surface.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(top = 4.dp, bottom = it.calculateBottomPadding())
                    .background(GarvelinTheme.colorTheme.surface),
        ) {
            content()
        }
    }
}

/**
 * Switches between the two steps with a crossfade and overlays whichever dialog showDialog names.
 * Confirming a discard calls onCloseScreen and the close icons call onConfirmClose, while the
 * other actions go to onScreenEvent.
 */
@Composable
fun EditPenInsulinDoseScreen(
    uiState: EditPenInsulinDoseUiState,
    onScreenEvent: (EditPenInsulinDoseScreenEvent) -> Unit,
    isValidInput: (String) -> Boolean,
    onCloseScreen: () -> Unit,
    onConfirmClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        // Crossfade is keyed on selectState, so a change of step fades the old content out and the
        // new content in.
        Crossfade(
            targetState = uiState.selectState,
            label = "Select insulin screen state",
        ) { target ->
            when (target) {
                EditPenInsulinDoseSelectState.InsulinVariantSelection ->
                    EditPenInsulinDoseInsulinSelectionContent(
                        failedLoadPenList = uiState.failedFetchPens,
                        selectablePenList = uiState.compatiblePenList,
                        selectedPen = uiState.selectedPen,
                        description = uiState.insulinDescriptionText,
                        onSelectPen = EditPenInsulinDoseScreenPenSelected(onScreenEvent),
                        onContinue = EditPenInsulinDoseScreenNextScreen(onScreenEvent),
                        onConfirmClose = onConfirmClose,
                    )

                // toInt truncates, so a stored 6.7 seeds the field with "6", and a stored 12.0
                // seeds it with "12".
                EditPenInsulinDoseSelectState.InsulinUnitsEditSelection ->
                    EditPenInsulinDoseUnitsContent(
                        // Shown as a whole number of units; invalid values leave the field empty
                        editableUnitValue =
                            uiState.editableUnitValue
                                .toInt()
                                .toString()
                                .takeIf { isValidInput(it) }.orEmpty(),
                        ingressDescription = uiState.unitsDescription,
                        inputLabel = uiState.inputLabel,
                        isValidInput = isValidInput,
                        onSaveUnits = { unit ->
                            onScreenEvent(
                                EditPenInsulinDoseScreenEvent.SaveUnits(unit),
                            )
                        },
                        onConfirmChanges = EditPenInsulinDoseScreenConfirm(onScreenEvent),
                        onConfirmClose = onConfirmClose,
                    )

                // Close renders nothing, so changing to it fades the current step out and leaves
                // the area empty.
                EditPenInsulinDoseSelectState.Close -> {
                    // nothing to show
                }
            }
        }

        // Both the visibility check and the branch below read showDialog. Once it becomes None,
        // the exit animation therefore has no dialog content left to animate.
        AnimatedVisibility(visible = uiState.showDialog !is EditPenInsulinDialog.None) {
            // Confirming discard calls onCloseScreen directly rather than sending a screen event.
            // Cancelling either dialog sends ShowDialog(None).
            when (uiState.showDialog) {
                is EditPenInsulinDialog.AreYouSureDiscardChanges ->
                    EditPenInsulinDoseDiscardChangesDialog(
                        onDismiss = ShowNoneDialogAction(onScreenEvent),
                        onConfirm = onCloseScreen,
                    )

                is EditPenInsulinDialog.ConfirmChanges ->
                    EditPenInsulinDoseConfirmChangesDialog(
                        onDismiss = ConfirmChangesDismissAction(onScreenEvent),
                        uiState = uiState,
                        onConfirm = ConfirmChangesAction(onScreenEvent),
                    )

                is EditPenInsulinDialog.None -> {
                    // no dialog
                }
            }
        }
    }
}

/**
 * Preview of the units step on its own. The validator accepts everything, so Save is enabled for
 * the seeded "0".
 */
@Preview
@Composable
fun EditPenInsulinDoseUnitsScreenPreview() {
    // The theme wrapper is needed because the shared composables read colours and shapes from
    // GarvelinTheme.
    GarvelinTheme {
        EditPenInsulinDoseUnitsContent(
            modifier = Modifier,
            editableUnitValue = "0",
            ingressDescription = "0 Units Do some thing yo!".toGkText(),
            inputLabel = gkTextOf(R.string.edit_dose_number_of_units_input_label),
            isValidInput = { true },
            onSaveUnits = { },
            onConfirmChanges = { },
            onConfirmClose = { },
        )
    }
}

/**
 * Preview of the full screen with one blank pen that is also the selected one, so it is drawn with
 * the primary style. Unset fields keep the ui state's defaults.
 */
@Preview
@Composable
fun EditPenInsulinDoseScreenPreview() {
    GarvelinTheme {
        EditPenInsulinDoseScreen(
            modifier = Modifier,
            uiState =
                EditPenInsulinDoseUiState(
                    compatiblePenList = SelectableCompatiblePenList(listOf(createEmptySelectablePen())),
                    selectedPen = createEmptySelectablePen(),
                    insulinDescriptionText = "Lantus".toGkText(),
                ),
            onScreenEvent = {},
            isValidInput = { true },
            onCloseScreen = {},
            onConfirmClose = {},
        )
    }
}

/**
 * Preview with an empty pen list and no selection. Only the description and a disabled Continue
 * button are left.
 */
@Preview
@Composable
fun EditPenInsulinDoseScreenEmptyPensPreview() {
    GarvelinTheme {
        EditPenInsulinDoseScreen(
            modifier = Modifier,
            uiState =
                EditPenInsulinDoseUiState(
                    compatiblePenList = SelectableCompatiblePenList(emptyList()),
                    selectedPen = null,
                    insulinDescriptionText = "".toGkText(),
                    selectState = EditPenInsulinDoseSelectState.InsulinVariantSelection,
                ),
            onScreenEvent = {},
            isValidInput = { true },
            onCloseScreen = {},
            onConfirmClose = {},
        )
    }
}

// A pen with no id, name or picture, for the previews.
private fun createEmptySelectablePen() = SelectableCompatiblePen("", "".toGkText(), gkImageOf(0), 0f)

/**
 * Drops the fraction only for whole values. Example: 3.0f prints as "3", while 2.5f prints as
 * "2.5".
 */
fun Float.prettyFloatPrint(): String = if (isWhole()) toInt().toString() else toString()

/**
 * A whole value leaves no remainder when divided by 1: 4f % 1 is 0, so it counts as whole, and
 * 4.25f % 1 is 0.25, so it does not. NaN leaves a NaN remainder, which never equals 0, so it is
 * not whole.
 */
fun Float.isWhole(): Boolean = this % 1 == 0f
