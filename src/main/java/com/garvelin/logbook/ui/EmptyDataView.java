/*
 * Shows a placeholder made of an image, a title and a subtitle, inflated from the no_data layout,
 * whose contents can come from XML attributes. Each constructor routes to one init that finds the
 * three children, applies any image, title or subtitle attribute present, and forwards clicks on
 * the image to an optional listener set through setOnImageClickListener.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class EmptyDataView extends LinearLayout {

    private GarvelinTextView title;
    private GarvelinTextView subtitle;

    private OnImageClickListenr imageClickListener;

    private ImageView image;

    public EmptyDataView(Context context) {
        super(context);
        init(context, null);
    }

    public EmptyDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EmptyDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setOnImageClickListener(OnImageClickListenr listener) {
        this.imageClickListener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        // With attachToRoot true the layout's views become children of this LinearLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.no_data, this, true);
        image = findViewById(R.id.no_data_image);
        title = findViewById(R.id.no_data_title);
        subtitle = findViewById(R.id.no_data_subtitle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmptyDataView);
            // Each attribute is applied only when present, so a missing one leaves what the layout
            // sets; the default of 0 is never reached because hasValue was checked.
            if (a.hasValue(R.styleable.EmptyDataView_image)) {
                image.setImageResource(a.getResourceId(R.styleable.EmptyDataView_image, 0));
            }
            if (a.hasValue(R.styleable.EmptyDataView_title)) {
                title.setText(a.getString(R.styleable.EmptyDataView_title));
            }
            if (a.hasValue(R.styleable.EmptyDataView_subtitle)) {
                subtitle.setText(a.getString(R.styleable.EmptyDataView_subtitle));
            }
            a.recycle();
        }

        image.setOnClickListener(v -> {
            // The listener is read at click time, so it may be set or replaced after construction;
            // with none set a click does nothing.
            if (imageClickListener != null) {
                imageClickListener.onImageClick();
            }
        });
    }

    public interface OnImageClickListenr {
        void onImageClick();
    }
}
