/*
 * Shows the terms of use and, when the user accepts, starts the enrollment request with the given
 * user details. The result goes to apiListener. Declining just closes the dialog and sends
 * nothing.
 */
package com.garvelin.logbook.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.library.servertasks.user.GKEnrollUserTask;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.logbook.R;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.retrofit2.RetrofitUtil;

import java.util.Date;

public class EnrollTermsAndConditionsDialog {

    public static void show(Context context, final String firstName, final String lastName, final String activationCode, final Date birthdate, final Boolean allowContact,
                            final AcceptTermsListener listener, final ApiListener<String> apiListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.terms_of_use);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView message = (GarvelinTextView) inflater.inflate(R.layout.dialog_text_message, null);
        // The terms string is parsed as HTML, and LinkMovementMethod makes its links tappable.
        message.setText(Html.fromHtml(context.getString(R.string.terms_and_conditions_message)));
        message.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(message);

        builder.setNegativeButton(R.string.decline, null);
        // The accept listener, if any, is told first; the request starts after it returns.
        builder.setPositiveButton(R.string.accept, (dialog, which) -> {
            if (listener != null)
                listener.accepted();

            // The task is given every user field as passed to show(), and its outcome reaches
            // apiListener through execute.
            GKEnrollUserTask task = new GKEnrollUserTask(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), context, firstName, lastName, activationCode, birthdate, allowContact);
            task.execute(apiListener);
        });

        builder.show();
    }

    /**
     * Signals acceptance only; a decline calls nothing.
     */
    public interface AcceptTermsListener {
        void accepted();
    }
}
