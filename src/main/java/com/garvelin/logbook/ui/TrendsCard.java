/*
 * Builds an expandable card from the trends_card layout: an icon, a title, a sub-text and an
 * optional expanded text under a divider. Tapping the card toggles the expanded text between gone
 * and visible and swaps the arrow image to match. Builder collects the four values, and create()
 * builds a card and applies them through the card's setters. The arrow is made visible only when a
 * non-null expanded text is set. TrendsCardViewHolder is a plain holder of a title, a text and an
 * icon resource.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class TrendsCard extends RelativeLayout {
    private View mDivider;
    private ImageView mArrow;
    private GarvelinTextView mExpandedText;

    public TrendsCard(Context context) {
        super(context);
        init(context);
    }

    public TrendsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this. The three cached views are looked up once here, while the other
     * setters look their views up on each call.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trends_card, this, true);
        mDivider = findViewById(R.id.divider);
        mArrow = (ImageView) findViewById(R.id.arrow);
        mExpandedText = (GarvelinTextView) findViewById(R.id.expandedText);

        // The card has no parent during construction, so getRootView() returns the card itself and
        // a tap anywhere on it toggles. Any state other than GONE, including INVISIBLE, counts as
        // expanded and collapses on tap.
        getRootView().setOnClickListener(v -> {
            if (mExpandedText.getVisibility() == GONE) {
                mExpandedText.setVisibility(VISIBLE);
                mArrow.setImageResource(R.drawable.close_arrow);
            } else {
                mExpandedText.setVisibility(GONE);
                mArrow.setImageResource(R.drawable.open_arrow);
            }
        });
    }

    /**
     * A null text clears the view and leaves the arrow's visibility as the layout set it. Nothing
     * here hides the arrow again once it is shown.
     */
    public void setExpandedText(String expandedText) {
        GarvelinTextView textView = (GarvelinTextView) findViewById(R.id.expandedText);
        textView.setText(expandedText);
        if (expandedText != null) {
            mArrow.setVisibility(VISIBLE);
        }
    }

    public void setImageResource(int resource) {
        ImageView imageView = (ImageView) findViewById(R.id.icon);
        imageView.setImageResource(resource);
    }

    public void setSubText(String subText) {
        GarvelinTextView textView = (GarvelinTextView) findViewById(R.id.cardText);
        textView.setText(subText);
    }

    public void setTitleText(String titleText) {
        GarvelinTextView textView = (GarvelinTextView) findViewById(R.id.cardTitle);
        textView.setText(titleText);
    }

    public void showDivider(boolean showDivider) {
        if (showDivider) {
            mDivider.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the divider keeps its space and the rows around it do
            // not shift.
            mDivider.setVisibility(INVISIBLE);
        }
    }

    public static class Builder {
        private String mTitleText;
        private String mSubtext;
        private int mImageResource;
        private String mExpandedText;
        private Context mContext;

        public Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Fields never set stay null, or 0 for the image, and are passed on as such. The expanded
         * text is applied before the image, and the arrow appears only if that text was non-null.
         */
        public TrendsCard create() {
            TrendsCard trendsCard = new TrendsCard(mContext);
            trendsCard.setTitleText(mTitleText);
            trendsCard.setSubText(mSubtext);
            trendsCard.setExpandedText(mExpandedText);
            trendsCard.setImageResource(mImageResource);
            return trendsCard;
        }

        /**
         * The setters are package-private and return the builder for chaining.
         */
        Builder setExpandedText(String expandedText) {
            this.mExpandedText = expandedText;
            return this;
        }

        Builder setImageResource(int imageResource) {
            this.mImageResource = imageResource;
            return this;
        }

        Builder setSubtext(String subtext) {
            this.mSubtext = subtext;
            return this;
        }

        Builder setTitleText(String titleText) {
            this.mTitleText = titleText;
            return this;
        }
    }

    public static class TrendsCardViewHolder {
        public int imgResourceIcon;
        public String cardTitle;
        public String cardText;

        public TrendsCardViewHolder(String cardTitle, String cardText, int imgResourceIcon) {
            this.cardTitle = cardTitle;
            this.cardText = cardText;
            this.imgResourceIcon = imgResourceIcon;
        }
    }
}
