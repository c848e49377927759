/*
 * Shows a dialog that can't be cancelled, with a fasting blood glucose definition, an
 * HTML-formatted message, a checkbox tied to a stored "show the definition" preference, and a text
 * that closes it. onCreate removes the title before setting the content, then finds the views and
 * only after that attaches the listeners.
 */
package com.garvelin.mids.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.CheckBox;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.util.MidsPrefs;

/**
 * Fasting Blood Glucose (FBG) definition popup dialog
 */

public class FbgDefinitionDialog extends Dialog {

    private Context context;

    private GarvelinTextView gotItText;
    private GarvelinTextView noFbgText;
    private CheckBox shouldShowCheckbox;

    public FbgDefinitionDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void initListeners() {
        // Each toggle writes the preference at once; nothing is batched or written when the dialog
        // closes.
        shouldShowCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> MidsPrefs.putShouldShowFbgDefinition(context, isChecked));
        gotItText.setOnClickListener(v -> dismiss());
    }

    private void initViews() {
        noFbgText = findViewById(R.id.no_fbg_text);
        shouldShowCheckbox = findViewById(R.id.checkbox);
        gotItText = findViewById(R.id.got_it_text);

        noFbgText.setText(Html.fromHtml(context.getString(R.string.no_fbg_content)));

        // The stored value is applied here, before initListeners runs, so this first setChecked
        // does not write back to the preferences.
        shouldShowCheckbox.setChecked(MidsPrefs.getShouldShowFbgDefinition(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fbg_definition);
        // Back presses and outside taps are ignored, so the got-it text is the only way to
        // dismiss.
        this.setCancelable(false);
        initViews();
        initListeners();
    }
}
