/*
 * Shows a cancelable alert with an inflated error layout. Its subheading is an HTML-styled error
 * message followed by an underlined contact link, and tapping the subheading opens support email.
 * The host wires the retry button with setRetryButtonOnClickListener after constructing the
 * dialog.
 */
package com.garvelin.library.dialogs;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.SupportUtility;

public class OmnipodErrorDialog extends AlertDialog {

    private final View mView;

    public OmnipodErrorDialog(Context context) {
        super(context, true, null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.dialog_omnipod_error, null);
        setView(mView);

        // A color resource read as a string has the form #AARRGGBB. Dropping the first three
        // characters and re-adding # removes the alpha, so #ff1a2b3c becomes #1a2b3c for the HTML
        // font tag.
        String colorActionPrimary = "#" + context.getString(R.color.actionPrimary).substring(3);
        GarvelinTextView lblSubheading = mView.findViewById(R.id.lblSubheading);
        lblSubheading.setText(Html.fromHtml("<font color=\"red\">" + context.getString(R.string.omnipod_error) + "</font>" +
                " <u><font color=\"" + colorActionPrimary + "\">" + context.getString(R.string.contact_garvelin) + "</font></u>"));
        lblSubheading.setOnClickListener( v -> SupportUtility.emailSupport(context, ""));
    }

    public void setRetryButtonOnClickListener(View.OnClickListener listener) {
        // The retry button is looked up in the kept view on each call, so the most recent listener
        // replaces earlier ones.
        mView.findViewById(R.id.btnRetry).setOnClickListener(listener);
    }
}
