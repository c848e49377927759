/*
 * A RelativeLayout shown when there are no readings. It inflates its own title, description and
 * action button into itself, and the button opens the sync splash screen. Each setter looks its
 * view up again on every call, so the setters work at any time after construction.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.logbook.activity.sync.SyncSplashActivity;

public class EmptyReadingsView extends RelativeLayout {
    public EmptyReadingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.empty_readings_view, this);
        // The click starts the activity from the context the view was constructed with, captured
        // by the lambda.
        findViewById(R.id.empty_view_action).setOnClickListener(view -> {
            context.startActivity(new Intent(context, SyncSplashActivity.class));
        });
    }

    public void setAction(String text) {
        ((Button)findViewById(R.id.empty_view_action)).setText(text);
    }

    public void setDescription(String description) {
        ((GarvelinTextView)findViewById(R.id.empty_view_desc)).setText(description);
    }

    public void setTitle(String text) {
        ((GarvelinTextView)findViewById(R.id.empty_view_title)).setText(text);
    }
}
