/*
 * A guidance bubble built from an inflated layout, with two text lines, optional arrows and a quit
 * label. The view slides in from the bottom as soon as it is constructed. initialize must then be
 * called to set the text, choose the arrows and record the tip type. When the user releases the
 * quit label, the bubble slides out and a per-type preference is cleared so that tip is not shown
 * again. The stored type is the only state that links initialize to that dismissal.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvelin.library.R;

import app.preferences.AppPreferences;

//custom XML layout with arrows used to show tool tips that help guide the user
public class ToolTip extends RelativeLayout {

    private final Context context;
    private GarvelinTextView toolTipText;
    private GarvelinTextView toolTipTextTwo;
    private GarvelinTextView quitButton;
    private RelativeLayout toolTipBox;
    private RelativeLayout toolTipArrows;
    private LinearLayout toolTip;
    private LayoutInflater inflater = null;
    private ImageView leftArrow, centerArrow, rightArrow;
    private Animation slideInBottom;
    private Animation slideOutBottom;
    private int leftArrowPadding = 8;
    private int rightArrowPadding = 8;
    /**
     * Set only by initialize. disableToolTip reads it to choose which preference to clear.
     */
    private ToolTipType type;

    public ToolTip(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ToolTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ToolTip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Arrows are only ever made visible here, never hidden. Any arrow passed as false keeps
     * whatever visibility the layout gives it.
     */
    public void initialize(String toolTipString, String toolTiptwoString, boolean leftPointing, boolean centerPointing, boolean rightPointing, ToolTipType type) {
        this.type = type;
        toolTipText.setText(toolTipString);
        toolTipTextTwo.setText(toolTiptwoString);
        if (leftPointing) {
            leftArrow = findViewById(R.id.left_tool_tip_arrow);
            leftArrow.setVisibility(View.VISIBLE);
        }
        if (centerPointing) {
            centerArrow = findViewById(R.id.center_tool_tip_arrow);
            centerArrow.setVisibility(View.VISIBLE);
        }
        if (rightPointing) {
            rightArrow = findViewById(R.id.right_tool_tip_arrow);
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same value is applied to both text lines.
     */
    public void setTextColor(int resourceId) {
        toolTipText.setTextColor(resourceId);
        toolTipTextTwo.setTextColor(resourceId);
    }

    /**
     * Each tip type maps to its own preference, and each is set to false. A type with no case
     * leaves every preference unchanged.
     */
    private void disableToolTip() {
        switch (type) {
            case FOODSEARCH:
                AppPreferences.setFoodSearchShowTooltip(context, false);
                break;
            case QUICKADD:
                AppPreferences.setQuickAddShowTooltip(context, false);
                break;
            case MEALTIMES:
                AppPreferences.setMealtimesShowTooltip(context, false);
                break;
        }
    }

    /**
     * Runs from every constructor. The views and animations are looked up before the touch
     * listener and the slide-in animation use them.
     */
    private void init() {
        this.inflater = (LayoutInflater)getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater.inflate(R.layout.tool_tips, this, true);
        toolTipText = (GarvelinTextView)findViewById(R.id.tool_tip_text_line_one);
        toolTipTextTwo = (GarvelinTextView)findViewById(R.id.tool_tip_text_line_two);
        quitButton = (GarvelinTextView) findViewById(R.id.tool_tip_quit_button);
        toolTipBox = (RelativeLayout) findViewById(R.id.tool_tip_box);
        toolTipArrows = (RelativeLayout) findViewById(R.id.tool_tip_arrow_bar);
        toolTip = (LinearLayout) findViewById(R.id.tool_tip);

        slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
        slideOutBottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);

        //exit button touch handling
        quitButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up are handled. Any other action returns false and is not
                // consumed.
                switch (event.getAction()) {
                    // Dims the quit label while it is pressed.
                    case MotionEvent.ACTION_DOWN: {
                        quitButton.setTextColor(Color.parseColor("#939393"));
                        return true;
                    }
                    // On release the label turns white again, the slide-out animation starts and
                    // the preference is written.
                    case MotionEvent.ACTION_UP : {
                        quitButton.setTextColor(Color.parseColor("#FFFFFF"));
                        toolTip.startAnimation(slideOutBottom);
                        //disable tooltip
                        disableToolTip();
                        return true;
                    }
                }
                return false;
            }
        });

        // The slide-in plays on construction, before initialize has set any text.
        toolTip.startAnimation(slideInBottom);
    }

    public enum ToolTipType {
        FOODSEARCH,
        MEALTIMES,
        QUICKADD
    }

}
