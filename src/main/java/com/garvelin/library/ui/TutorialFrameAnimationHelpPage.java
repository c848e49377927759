/*
 * A tutorial help page that plays a frame-by-frame image animation under a heading and subheading,
 * inside a paging container. A subclass fills in the layout id and animation parameters in
 * initDetails, which initView calls before inflating. animateIn schedules the frame animation task
 * after mInitialDelay. animateOut and cleanUp set an abort flag, cancel the task and recycle the
 * image. The heading labels are shown and hidden by listeners on the inherited enter and exit
 * animations. The exit alpha-scale animation moves the pager back one page.
 */
package com.garvelin.library.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.activity.MsbTutorialHelpActivity;

public abstract class TutorialFrameAnimationHelpPage extends AnimatedLinearLayout {
    private static final long serialVersionUID = 8849687031576161249L;

    protected transient ProgressDotControl mProgressDots;

    protected transient ImageView imgAnimation;
    private transient GarvelinTextView lblHeading;
    private transient GarvelinTextView lblSubheading;
    private transient Button btnThisHelped;
	
	private transient MsbTutorialHelpActivity mActivity;
	
	/**
	 * The one running frame task. It is replaced on each delayed start and cancelled by cleanUp.
	 */
	private transient AsyncTask<Void, Integer, Void> mAnimation = null;
	
	/**
	 * Read when the delayed start runs, not when it is posted. Setting it during the delay stops
	 * the animation from starting.
	 */
	private transient boolean mAbortAnimationStart = false;

    /**
     * Must be set by initDetails, because initView inflates it right afterwards.
     */
    protected int mLayoutResId;

	/**
	 * Arguments passed straight to AnimationFactory.createAnimationTask: the frame name prefix,
	 * the start and end indices, the duration, whether to append the reversed sequence, and the
	 * pause before the reversal.
	 */
	protected String mAnimPrefix;
	protected int mAnimStart;
	protected int mAnimEnd;
	protected int mAnimDuration;
	protected boolean mAnimAppendReverse;
    protected int mAnimReversePause;

    /**
     * Milliseconds between animateIn and the start of the frame task. The default is 1000.
     */
    protected long mInitialDelay = 1000;

	
    public TutorialFrameAnimationHelpPage(Context context) {
        super(context);
    }

    public TutorialFrameAnimationHelpPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialFrameAnimationHelpPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void initView()
    {
    	// Runs first so that the subclass values are set before inflation and before any animation
    	// uses them.
    	initDetails();    	
    	
    	// The cast requires the page to be created with a MsbTutorialHelpActivity as its context.
    	mActivity = (MsbTutorialHelpActivity)getContext();
    	final LayoutInflater inflater = (LayoutInflater)mActivity .
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(mLayoutResId, this);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
            }
        });
    
    	
    	lblHeading = (GarvelinTextView)findViewById(R.id.lblHeading);
    	lblSubheading = (GarvelinTextView)findViewById(R.id.lblSubheading);
    	
    	imgAnimation = (ImageView)findViewById(R.id.imgAnimation);
        // Tapping the image calls animateIn again, which cancels the running task and restarts it
        // after the delay.
        imgAnimation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateIn();
			}
        });
    	
    	mProgressDots = (ProgressDotControl)findViewById(R.id.progress_dots);
        // The dot control is set up with 8 dots.
        mProgressDots.initialize(8, false);

        btnThisHelped = (Button)findViewById(R.id.btnTryAgain);
        // Reports RESULT_OK to the calling activity and closes it.
        btnThisHelped.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
        });

        // Fills the inherited in-animation map. The ENTER_FROM_LEFT entry shows the headings as
        // soon as it starts.
        mInAnimations = AnimationFactory.createStandardAnimationsMap(mActivity);
        getInAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT).setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            	lblHeading.setVisibility(View.VISIBLE);
            	lblSubheading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        // Fills the inherited out-animation map. Its ENTER_FROM_LEFT entry hides the headings when
        // it ends.
        mOutAnimations = AnimationFactory.createReversedStandardAnimationsMap(mActivity);
        getOutAnimation(AnimationFactory.Tag.ENTER_FROM_LEFT).setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
            	lblHeading.setVisibility(View.INVISIBLE);
            	lblSubheading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // When the exit alpha-scale animation ends, the pager goes back a page.
        getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                mViewPager.goBack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }
	
	protected abstract void initDetails();

	/**
	 * Returns at once. The work happens on the UI thread after mInitialDelay.
	 */
	@Override
    public void animateIn() {
		
		postDelayed(new Runnable() {
            public void run() {
                if (!mAbortAnimationStart)
                {
                    // Cancels any earlier task so that two never drive imgAnimation at the same
                    // time.
                    if (mAnimation != null)
                    {
                        mAnimation.cancel(true);
                    }
                    mAnimation = AnimationFactory.createAnimationTask(
                        mActivity, imgAnimation, mAnimPrefix, mAnimStart, mAnimEnd, mAnimDuration, mAnimAppendReverse, mAnimReversePause);
                    mAnimation.execute();
                }
            }
        }, mInitialDelay);        
    }
	
	/**
	 * Leaving the page only stops and cleans up the frame animation.
	 */
	@Override
    public void animateOut() {
		cleanUp();	
	}
	
	/**
	 * The image is recycled only if a task was ever created. With no task, only the abort flag is
	 * set.
	 */
	@Override
    public void cleanUp() {
        mAbortAnimationStart = true;
        if (mAnimation != null)
        {
    		mAnimation.cancel(true);
            recycleImageView(imgAnimation);
        }
	}

    /**
     * Lets the owner clear the abort flag after cleanUp so that a later animateIn can start again.
     */
    public void setAbortAnimationStart(boolean abort) {
        mAbortAnimationStart = abort;
    }
}
