/*
 * Read-only row that shows a title above a subtitle, inflated from a layout into this
 * RelativeLayout. Every constructor runs init, which reads optional title, subtitle and
 * title-colour XML attributes. When these are missing it falls back to string resources and a
 * colour resource. It keeps references to the two text views, so the getters and setters can read
 * and change them later.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class AddEventReadOnlyItem extends RelativeLayout {
  private Context mContext;
  private ViewGroup mContainer;
  private GarvelinTextView mTitle;
  private GarvelinTextView mSubtitle;

  public AddEventReadOnlyItem(Context context) {
    super(context);
    mContext = context;

    init(null);
  }

  public AddEventReadOnlyItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;

    init(attrs);
  }

  public AddEventReadOnlyItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;

    init(attrs);
  }

  private void init(AttributeSet attrs) {
    LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.add_event_title_subtitle_item, this, true);
    // Id lookups start from the root of this view's hierarchy, which contains the children
    // inflated just above.
    mContainer = (ViewGroup) getRootView();

    mTitle = (GarvelinTextView) mContainer.findViewById(R.id.title);
    mSubtitle = (GarvelinTextView) mContainer.findViewById(R.id.subtitle);

    String title = null;
    String subtitle = null;
    // Zero stands for no colour given, so an attribute that resolves to the integer 0 also ends up
    // with the default colour.
    int titleColor = 0;

    if (attrs != null) {
      TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AddEventReadOnlyItem, 0, 0);
      try {
        title = a.getString(R.styleable.AddEventReadOnlyItem_title);
        subtitle = a.getString(R.styleable.AddEventReadOnlyItem_subtitle);
        // The colour is read as a raw integer, with 0 as the default.
        titleColor = a.getInt(R.styleable.AddEventReadOnlyItem_titleColor, 0);
      } finally {
        // Recycling in finally releases the TypedArray even if one of the reads throws.
        a.recycle();
      }
    }

    // A missing attribute leaves the value null, which selects the resource fallback; an empty
    // string from XML is shown as it is.
    mTitle.setText(title == null ? mContext.getString(R.string.name) : title);
    mSubtitle.setText(subtitle == null ? mContext.getString(R.string.empty) : subtitle);

    // Set title color
    if (titleColor != 0) {
      mTitle.setTextColor(titleColor);
    } else {
      mTitle.setTextColor(ContextCompat.getColor(mContext, R.color.onSurfaceSecondary));
    }
  }

  public CharSequence getSubtitle() { return mSubtitle.getText(); }

  public CharSequence getTitle() { return mTitle.getText(); }

  public void setSubtitle(CharSequence subtitle) { mSubtitle.setText(subtitle); }

  public void setTitle(CharSequence title) { mTitle.setText(title);  }

  /**
   * These overloads take string resource ids rather than text.
   */
  public void setSubtitle(int subtitle) { mSubtitle.setText(subtitle); }

  public void setTitle(int title) { mTitle.setText(title);  }
}
