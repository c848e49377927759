/*
 * Static helpers that build view animations from XML resources. One helper plays numbered drawable
 * frames on a background task. Others attach listeners that show views when an animation starts or
 * hide them when it ends. The standard map holds one fresh Animation for each Tag, keyed by the
 * tag's string. The reversed map reuses those same objects and swaps their interpolator so they
 * run backward.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.garvelin.library.R;

import java.util.HashMap;
import java.util.Map;

public final class AnimationFactory {

    /**
     * The -1 sentinel checked in createAnimation; passing it keeps the duration or offset defined
     * in the XML resource.
     */
    public static final long UNDEFINED = -1;

    public enum Tag {
        ENTER_FROM_RIGHT, ENTER_FROM_LEFT, ENTER_FROM_BOTTOM, SCALE_CENTER, ALPHA_SCALE, ALPHA, PRESS_FROM_RIGHT, SCALE_ALPHA;

        /**
         * These strings are the keys of the animation maps. Each declared constant has a case, so
         * the empty-string fallback is not reached.
         */
        public String toString() {
            switch (this) {
                case ENTER_FROM_RIGHT:
                    return "EnterFromRight";
                case ENTER_FROM_LEFT:
                    return "EnterFromLeft";
                case SCALE_CENTER:
                    return "ScaleCenter";
                case ALPHA_SCALE:
                    return "AlphaScale";
                case ALPHA:
                    return "Alpha";
                case PRESS_FROM_RIGHT:
                    return "PressFromRight";
                case SCALE_ALPHA:
                    return "ScaleAlpha";
                case ENTER_FROM_BOTTOM:
                    return "EnterFromBottom";
            }
            return "";
        }
    }

    /**
     * Maps animation progress t to |t - 1|: 0 becomes 1, 0.25 becomes 0.75, and 1 becomes 0, so
     * the animation plays from its end state back to its start.
     */
    public static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            return Math.abs(input - 1f);
        }
    }

    /**
     * Loads the XML animation and overrides duration and start offset only when they differ from
     * -1. The listener is set even when null, and it replaces any earlier listener.
     */
    private static Animation createAnimation(Context context, int anim_id, long duration, long startOffset, AnimationListener l) {
        Animation animation = AnimationUtils.loadAnimation(context, anim_id);
        if (duration != -1) {
            animation.setDuration(duration);
        }
        if (startOffset != -1) {
            animation.setStartOffset(startOffset);
        }

        animation.setAnimationListener(l);
        return animation;
    }

    /**
     * Frames are looked up as prefix + "_" + number. For example, "foo" with 1..3 gives
     * drawable/foo_1 to drawable/foo_3, each shown for frameDuration ms. A name that does not
     * resolve gives identifier 0, and getDrawable throws Resources.NotFoundException.
     */
    private static AnimationDrawable createAnimationDrawable(Context context, String resPrefix, int startAt, int endAt, int frameDuration) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        if (!resPrefix.startsWith("drawable/")) {
            resPrefix = "drawable/" + resPrefix;
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (int frame = startAt; frame <= endAt; frame++) {
            animation.addFrame(res.getDrawable(res.getIdentifier(resPrefix + "_" + frame, null, packageName)), frameDuration);
        }
        return animation;
    }

    private static Animation createEnterFromBottom(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.enter_from_bottom, duration, startOffset, l);
    }

    private static Animation createEnterFromLeft(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.enter_from_left, duration, startOffset, l);
    }

    public static Animation createEnterFromRight(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.enter_from_right, duration, startOffset, l);
    }

    private static Animation createPressFromRight(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.press_from_right, duration, startOffset, l);
    }

    private static Animation createScaleCenter(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.scale_center, duration, startOffset, l);
    }

    private static Animation createAlphaScale(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.alpha_scale, duration, startOffset, l);
    }

    private static Animation createAlpha(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.alpha, duration, startOffset, l);
    }

    private static Animation createScaleAlpha(Context context, long duration, long startOffset, AnimationListener l) {
        return createAnimation(context, R.anim.scale_alpha, duration, startOffset, l);
    }

    /**
     * The context-only overloads keep the XML duration and offset and attach no listener.
     */
    private static Animation createEnterFromBottom(Context context) {
        return createEnterFromBottom(context, -1, -1, null);
    }

    private static Animation createEnterFromLeft(Context context) {
        return createEnterFromLeft(context, -1, -1, null);
    }

    private static Animation createEnterFromRight(Context context) {
        return createEnterFromRight(context, -1, -1, null);
    }

    private static Animation createPressFromRight(Context context) {
        return createPressFromRight(context, -1, -1, null);
    }

    private static Animation createScaleCenter(Context context) {
        return createScaleCenter(context, -1, -1, null);
    }

    private static Animation createAlphaScale(Context context) {
        return createAlphaScale(context, -1, -1, null);
    }

    private static Animation createAlpha(Context context) {
        return createAlpha(context, -1, -1, null);
    }

    private static Animation createScaleAlpha(Context context) {
        return createScaleAlpha(context, -1, -1, null);
    }

    /**
     * Returns an AsyncTask that has not been started; the caller must execute or cancel it.
     * onPreExecute runs on the UI thread and resolves every frame ID. doInBackground then walks
     * the frames, sleeping between them, and onProgressUpdate shows each one. Frame names here
     * have no "_" before the number, unlike createAnimationDrawable.
     */
    public static AsyncTask<Void, Integer, Void> createAnimationTask(final Context context, final ImageView imageView,
            final String resPrefix, final int startAt, final int endAt, final int totalDuration, final boolean appendReverse, final int reversePause) {

        return new AsyncTask<Void, Integer, Void>() {

            int mNoFrames;

            int mReverseIndex;

            int mFrameDuration;

            int[] mFrameResIds;

            int mCurrentFrame;

            Resources mRes;

            @Override
            protected void onPreExecute() {
                mRes = context.getResources();

                String packageName = context.getPackageName();

                // The frame number is appended directly: prefix "battery_replacement_" with frame
                // 1 gives "drawable/battery_replacement_1".
                final String prefix = resPrefix.startsWith("drawable/") ? resPrefix : "drawable/" + resPrefix;

                // Frames 1..24 give 24; appending the reverse doubles this to 48. If startAt is
                // more than endAt + 1, the count is negative and the array allocation below
                // throws.
                mNoFrames = endAt - startAt + 1;
                if (appendReverse) {
                    mNoFrames *= 2;
                }

                // Float division then truncation: 7500 ms over 48 frames is 156.25, so each frame
                // gets 156 ms.
                mFrameDuration = (int) ((float) totalDuration / (float) mNoFrames);

                mFrameResIds = new int[mNoFrames];

                int frame = startAt;
                int index = 0;
                for (; frame <= endAt; frame++) {
                    mFrameResIds[index] = mRes.getIdentifier(prefix + frame, null, packageName);
                    index++;
                }

                // The reverse half starts at index 24 in the 24-frame example. When there is no
                // reverse, -1 never equals a frame index, so no pause is added.
                mReverseIndex = appendReverse ? index : -1;
                if (appendReverse) {
                    // Mirrors the forward IDs: index 24 gets index 23 (frame 24) and index 47 gets
                    // index 0 (frame 1). The last forward frame therefore appears twice in a row,
                    // and the pause falls on its second showing.
                    for (int i = 0; i < index; i++) {
                        mFrameResIds[index + i] = mFrameResIds[index - i - 1];
                    }
                }

                mCurrentFrame = 0;
            }

            @Override
            protected Void doInBackground(Void... unused) {
                // Each frame is published before its sleep, and cancellation is checked before
                // every frame. After an interrupt the flag stays set, so each later sleep throws
                // at once and the remaining frames go through with no delay until the loop ends.
                while (!isCancelled() && mCurrentFrame < mNoFrames) {
                    publishProgress(mCurrentFrame);
                    try {
                        if (mCurrentFrame == mReverseIndex) {
                            Thread.sleep(mFrameDuration + reversePause);
                        } else {
                            Thread.sleep(mFrameDuration);
                        }
                    } catch (InterruptedException e) {
                        Log.w(AnimationFactory.class.getSimpleName(), "Frame animation interrupted");
                        Thread.currentThread().interrupt();
                    }
                    mCurrentFrame++;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Posting to the view queues the change on the view's thread. values[0] is the
                // frame index, which is looked up in mFrameResIds and loaded from resources each
                // time.
                imageView.post(() -> {
                    imageView.setImageDrawable(mRes.getDrawable(mFrameResIds[values[0]]));
                });
            }
        };
    }

    /**
     * Replaces any listener already on the animation. setAnimViews therefore gives the in and out
     * listeners to different Animation objects. Null entries in views are skipped; a null
     * animation throws.
     */
    public static void setInViews(final Animation animation, final View[] views) {
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationStart(Animation anim) {
                for (View view : views) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
    }

    /**
     * INVISIBLE hides the views but keeps their layout space, unlike GONE.
     */
    public static void setOutViews(final Animation animation, final View[] views) {
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                for (View view : views) {
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationStart(Animation anim) {
            }

        });
    }

    /**
     * Each call builds new Animation instances, one for each of the eight tags. Callers that hold
     * separate maps therefore do not share listeners or interpolators.
     */
    public static HashMap<String, Animation> createStandardAnimationsMap(Context context) {
        HashMap<String, Animation> map = new HashMap<String, Animation>(Tag.values().length);
        map.put(Tag.ENTER_FROM_RIGHT.toString(), AnimationFactory.createEnterFromRight(context));
        map.put(Tag.ENTER_FROM_LEFT.toString(), AnimationFactory.createEnterFromLeft(context));
        map.put(Tag.ENTER_FROM_BOTTOM.toString(), AnimationFactory.createEnterFromBottom(context));
        map.put(Tag.SCALE_CENTER.toString(), AnimationFactory.createScaleCenter(context));
        map.put(Tag.ALPHA_SCALE.toString(), AnimationFactory.createAlphaScale(context));
        map.put(Tag.ALPHA.toString(), AnimationFactory.createAlpha(context));
        map.put(Tag.PRESS_FROM_RIGHT.toString(), AnimationFactory.createPressFromRight(context));
        map.put(Tag.SCALE_ALPHA.toString(), AnimationFactory.createScaleAlpha(context));
        return map;
    }

    /**
     * Works on a freshly built map, so the interpolator change does not touch animations handed
     * out by other calls.
     */
    public static HashMap<String, Animation> createReversedStandardAnimationsMap(Context context) {
        HashMap<String, Animation> map = createStandardAnimationsMap(context);
        return reverseMap(map);
    }

    /**
     * Changes the given Animation objects in place rather than copying them; the returned map
     * holds the same instances under the same keys.
     */
    private static HashMap<String, Animation> reverseMap(HashMap<String, Animation> map) {
        HashMap<String, Animation> reversed = new HashMap<String, Animation>(map.size());
        for (Map.Entry<String, Animation> entry : map.entrySet()) {
            Animation reverseAnimation = entry.getValue();
            reverseAnimation.setInterpolator(new ReverseInterpolator());
            reversed.put(entry.getKey(), reverseAnimation);
        }
        return reversed;
    }

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private AnimationFactory() {

    }
}
