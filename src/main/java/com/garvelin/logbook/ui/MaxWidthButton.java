/*
 * A full-width row that inflates one layout and configures it into one of six styles: a plain
 * button with an arrow, a label with blue subtext, or a switch. The style, title, subtext and info
 * icon come from XML attributes, which are read before the views are set up. Click, switch and
 * info-icon listeners are passed through to the inner views.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class MaxWidthButton extends RelativeLayout {
  public enum ButtonStyle {
    BUTTON,
    POPUP,
    MENU,
    CALENDAR,
    TEXT,
    SWITCH
  }

  /**
   * Hold the values captured at construction. setTitle and setSubtext change only the labels, so
   * getTitle and getBlueText keep returning these values.
   */
  private String mTitle, mBlueText;
  private ButtonStyle mType;
  private View wrapperLayout;
  private GarvelinTextView lblTitle, lblBlueText;
  private ImageView imgArrow, imgInfo;
  private SwitchCompat switchButton;
  private boolean mShowInfoIcon;

  public MaxWidthButton(Context context) {
    super(context);
    mType = ButtonStyle.BUTTON;
    initView();
  }

  public MaxWidthButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttrs(attrs);
    initView();
  }

  public MaxWidthButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttrs(attrs);
    initView();
  }

  public MaxWidthButton(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    applyAttrs(attrs);
    initView();
  }

  public MaxWidthButton(Context context, String title, String subTitle, ButtonStyle type) {
    super(context);
    mTitle = title;
    mBlueText = subTitle;
    mType = type;
  }

  private void applyAttrs(AttributeSet attrs) {
    TypedArray a =
        getContext()
            .getTheme()
            .obtainStyledAttributes(attrs, R.styleable.MaxWidthButton, 0, 0);

    try {
      mTitle = a.getString(R.styleable.MaxWidthButton_title);
      mBlueText = a.getString(R.styleable.MaxWidthButton_blueText);
      // The type attribute is an index into ButtonStyle declaration order, so 0 is BUTTON and 5 is
      // SWITCH. Reordering the enum changes which style existing XML selects.
      mType = ButtonStyle.values()[a.getInt(R.styleable.MaxWidthButton_type, 0)];
      mShowInfoIcon = a.getBoolean(R.styleable.MaxWidthButton_infoIcon, false);
    } finally {
      a.recycle();
    }
  }

  private void initView() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_max_width_button, this, true);

    wrapperLayout = findViewById(R.id.maxButton);
    lblTitle = findViewById(R.id.lblTitle);
    lblBlueText = findViewById(R.id.lblPopup);
    imgArrow = findViewById(R.id.imgArrow);
    imgInfo = findViewById(R.id.imgInfo);
    switchButton = findViewById(R.id.buttonSwitch);
    switchButton.setSaveEnabled(false); // let us control its state

    // POPUP, CALENDAR, MENU and TEXT are set up alike: title plus subtext, with a null subtext
    // shown as empty. In every style the info icon follows the infoIcon attribute.
    switch (mType) {
      case POPUP:
      case CALENDAR:
      case MENU:
      case TEXT:
        lblTitle.setText(mTitle);
        lblBlueText.setText(mBlueText != null ? mBlueText : "");
        imgArrow.setVisibility(GONE);
        imgInfo.setVisibility(mShowInfoIcon ? VISIBLE : GONE);

        break;
      case BUTTON:
        lblTitle.setText(mTitle);
        lblBlueText.setVisibility(GONE);
        imgArrow.setVisibility(VISIBLE);
        imgInfo.setVisibility(mShowInfoIcon ? VISIBLE : GONE);
        break;
      case SWITCH:
        lblTitle.setText(mTitle);
        lblBlueText.setVisibility(GONE);
        imgArrow.setVisibility(GONE);
        imgInfo.setVisibility(mShowInfoIcon ? VISIBLE : GONE);
        // Only the SWITCH style makes the switch visible; the other styles leave its visibility as
        // the layout sets it.
        switchButton.setVisibility(VISIBLE);

        break;
    }
  }

  /** Greys out the blue text. */
  public void changeBlueTextToGrey() {
    lblBlueText.setTextColor(ContextCompat.getColor(getContext(), R.color.onSurfaceTertiary));
  }

  /** Setter for the blue text click listener. */
  public void setOnBlueTextClickListener(View.OnClickListener listener) {
    lblBlueText.setOnClickListener(listener);
  }

  /** Setter for the switch's listener */
  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    switchButton.setOnCheckedChangeListener(listener);
  }

  /** Setter for the View's on click listener. */
  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    super.setOnClickListener(listener);
    // Clicks landing on the inner wrapper are routed through this view's performClick, so the
    // listener registered on the outer view runs for them too.
    wrapperLayout.setOnClickListener(v -> performClick());
  }

  /** Setter for the info icon click listener. */
  public void setOnInfoIconClickListener(View.OnClickListener listener) {
    imgInfo.setOnClickListener(listener);
  }

  /** Setter for the blue text's value. */
  public void setSubtext(CharSequence subtext) {
    lblBlueText.setText(subtext);
  }

  /** Setter for the blue text's visibility. */
  public void setSubtextVisibility(int visibility) {
    lblBlueText.setVisibility(visibility);
  }

  /** Setter for the switch's state. */
  public void setSwitchState(boolean checked) {
    switchButton.setChecked(checked);
  }

  /** Setter for the title's value. */
  public void setTitle(CharSequence title) {
    lblTitle.setText(title);
  }

  public void setSubtext(int resId) {
    lblBlueText.setText(resId);
  }

  public void setTitle(int resId) {
    lblTitle.setText(resId);
  }

  public String getBlueText() {
    return mBlueText;
  }

  public ButtonStyle getButtonType() {
    return mType;
  }

  public String getTitle() {
    return mTitle;
  }

  /**
   * Stores the value returned by getBlueText without touching the label; setSubtext is what
   * changes the displayed text.
   */
  public void setBlueText(String mBlueText) {
    this.mBlueText = mBlueText;
  }
}
