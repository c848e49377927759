/*
 * A tutorial help page with static content, driven by the paging container through animateIn and
 * animateOut. A subclass supplies the layout id in initDetails, which runs before inflation. After
 * inflating, every child of the linMain container is hidden. animateIn shows them and animateOut
 * hides them again. A button returns RESULT_OK to the hosting activity and closes it.
 */
package com.garvelin.library.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialHelpActivity;

public abstract class TutorialHelpPage extends AnimatedLinearLayout {
    private static final long serialVersionUID = -1273331744892792041L;

    protected transient ProgressDotControl mProgressDots;

    protected transient GarvelinTextView lblHeading;
    protected transient GarvelinTextView lblSubheading;
    private transient Button btnThisHelped;
	
	protected transient MsbTutorialHelpActivity mActivity;
	
    protected int mLayoutResId;
	
    public TutorialHelpPage(Context context) {
        super(context);
    }

    public TutorialHelpPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialHelpPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void initView()
    {
    	// Must run first, because mLayoutResId is inflated on the next step.
    	initDetails();    	
    	
    	// The cast requires a MsbTutorialHelpActivity as the context.
    	mActivity = (MsbTutorialHelpActivity)getContext();
    	final LayoutInflater inflater = (LayoutInflater)mActivity .
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(mLayoutResId, this);
        
        // Content starts hidden until animateIn is called.
        setSubviewVisibility(View.INVISIBLE);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
            }
        });
    
        lblHeading = (GarvelinTextView)findViewById(R.id.lblHeading);
        lblSubheading = (GarvelinTextView)findViewById(R.id.lblSubheading);
    	
    	// The dot control is set up with 8 dots.
    	mProgressDots = (ProgressDotControl)findViewById(R.id.progress_dots);
        mProgressDots.initialize(8, false);

        // The button reports RESULT_OK to the calling activity and finishes it.
        btnThisHelped = (Button)findViewById(R.id.btnTryAgain);
        btnThisHelped.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
        });

        // Fills the inherited animation maps with the standard set and its reversed form.
        mInAnimations = AnimationFactory.createStandardAnimationsMap(mActivity);

        mOutAnimations = AnimationFactory.createReversedStandardAnimationsMap(mActivity);
        getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

    }
    
    /**
     * Only direct children of this layout with id linMain are searched, and their children are
     * changed, not linMain itself.
     */
    private void setSubviewVisibility(int visibility)
    {
    	for (int i = 0; i < getChildCount(); ++i)
    	{
    		final View v = getChildAt(i);
    		if (v.getId() == R.id.linMain)
    		{
    			LinearLayout ll = (LinearLayout)v;
    			for (int j = 0; j < ll.getChildCount(); ++j)
    			{
    				ll.getChildAt(j).setVisibility(visibility);
    			}
    		}
    	}
    }
	
	protected abstract void initDetails();

	/**
	 * Shows the content at once, with no delay.
	 */
	@Override
    public void animateIn() {
		setSubviewVisibility(View.VISIBLE);
    }
	
	@Override
    public void animateOut() {
		setSubviewVisibility(View.INVISIBLE);
    }
}
