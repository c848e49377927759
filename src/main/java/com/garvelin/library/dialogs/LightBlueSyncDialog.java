/*
 * Shows a full-screen, non-cancelable progress dialog while a device sync runs, then switches it
 * to a success state. The host creates it with a context, device type, skin and listeners, and
 * shows it with showDialog. It then drives it with setMax or setIndeterminate followed by
 * setProgress. The view fields are filled in onCreateView through initViews, so progress, skin and
 * notification calls only reach the screen after the view exists. When progress reaches mMax,
 * syncDone records goal completion, logs the sync, and on the UI thread swaps the spinner and
 * progress bar for a check mark and a done button.
 */
package com.garvelin.library.dialogs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.garvelin.data.gkmodels.GKGoal;
import com.garvelin.data.models.device.DeviceList;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.SyncSuccessfulNotification;
import com.garvelin.library.ui.skin.Skin;
import com.garvelin.library.ui.skin.Skinnable;
import com.garvelin.library.utilities.GoalsUtil;
import com.garvelin.library.utilities.SelectedDeviceType;
import com.garvelin.library.utilities.SelectedDeviceTypeUtil;
import com.garvelin.library.utilities.SkinUtilsKt;
import com.garvelin.localpersistence.DeviceListManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.MockUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LightBlueSyncDialog extends DialogFragment implements Skinnable {

    /**
     * Divisor for setProgress. It starts at 0, so setMax or setIndeterminate must run before
     * progress values are meaningful.
     */
    private float mMax = 0;
    /**
     * Kept so setIndeterminate can tell whether its animation is already running and avoid
     * restarting it.
     */
    private ObjectAnimator mObjectAnimator;
    private SyncSuccessfulNotification mNotification;


    public interface BackPressedListener {
        void onBackPressed();
    }

    private Context mContext;
    private SyncDeviceType mSyncDeviceType;
    private SelectedDeviceType selectedDeviceType;
    private Skin mSkin;
    private BackPressedListener mBackPressedListener;
    private SyncDoneListener mSyncDoneListener;
    private GKGoal.GoalCompletionSource mGoalCompletionSource;
    private String mGoalStartTimestamp;
    private GKGoal.GoalType mGoalType;

    private GarvelinTextView title, valuePropText;
    private ImageButton closeButton;
    private ImageView loadingSpinner;
    private ProgressBar progressBar;
    private ImageView check;
    private Button syncDone;
    private View.OnClickListener onCloseClickListener;

    public interface SyncDoneListener {
        void syncDoneButtonClicked();
    }

    /**
     * Used when the fragment manager recreates the dialog. The context, device type and listeners
     * cannot be kept, so such a dialog has none; it shows nothing and dismisses itself in onCreate.
     */
    public LightBlueSyncDialog() {
    }

    public LightBlueSyncDialog(Context context, SyncDeviceType syncDeviceType, Skin skin, BackPressedListener backPressedListener, SyncDoneListener syncDoneListener, GKGoal.GoalCompletionSource goalCompletionSource, String goalStartTimestamp, GKGoal.GoalType goalType, SelectedDeviceType selectedDeviceType) {
        // Same as the shorter constructor, plus a listener for the done button; without that
        // listener the done button never dismisses the dialog.
        this(context, syncDeviceType, skin, backPressedListener, goalCompletionSource, goalStartTimestamp, goalType, selectedDeviceType);
        mSyncDoneListener = syncDoneListener;
    }

    public LightBlueSyncDialog(Context context, SyncDeviceType syncDeviceType, Skin skin, BackPressedListener backPressedListener, GKGoal.GoalCompletionSource goalCompletionSource, String goalStartTimestamp, GKGoal.GoalType goalType, SelectedDeviceType selectedDeviceType) {
        mContext = context;
        mSyncDeviceType = syncDeviceType;
        mSkin = skin;
        mBackPressedListener = backPressedListener;
        mGoalCompletionSource = goalCompletionSource;
        mGoalStartTimestamp = goalStartTimestamp;
        mGoalType = goalType;
        this.selectedDeviceType = selectedDeviceType;
    }

    private void initViews(View view) {
        // The title view is looked up here and again below as title; both refer to R.id.lblTitle,
        // and syncDone later overwrites this text.
        TextView model = view.findViewById(R.id.lblTitle);
        DeviceListManager deviceListManager = DeviceListManager.INSTANCE;
        DeviceList.BrandModelPair brandModelPair = DeviceListManager.brandModelPairFrom(mSyncDeviceType,mContext);
        // Generic tutorials, whether flagged on the sync type or on the selected device type, get
        // the plain syncing title; other devices get the model name with an empty second format
        // argument.
        if (mSyncDeviceType.isGenericTutorial() || SelectedDeviceTypeUtil.INSTANCE.isGenericTutorial(selectedDeviceType)) {
            model.setText(mContext.getString(R.string.syncing));
        } else {
            model.setText(String.format(mContext.getString(R.string.syncing_brand_model), brandModelPair.model, ""));
        }


        loadingSpinner = view.findViewById(R.id.loading_spinner);
        closeButton = view.findViewById(R.id.close_button);
        progressBar = view.findViewById(R.id.progress);
        check = view.findViewById(R.id.sync_done_check);
        syncDone = view.findViewById(R.id.sync_done_button);

        title = view.findViewById(R.id.lblTitle);
        valuePropText = view.findViewById(R.id.value_prop_text);
        mNotification = view.findViewById(R.id.sync_notification);

        syncDone.setOnClickListener(listener -> launchMainActivity());


        // The spinner rotation is skipped under tests, so its view stays static there.
        if (!MockUtil.isRunningTest()) {
            Animation rotatePartial = AnimationUtils.loadAnimation(mContext, R.anim.rotate_around_center_point);
            loadingSpinner.setAnimation(rotatePartial);
        }


        // The close listener is copied only at view creation, so setCloseButtonListener must be
        // called before the dialog's view is built.
        if (onCloseClickListener != null) {
            closeButton.setOnClickListener(onCloseClickListener);
        }
    }

    private void launchMainActivity() {
        // Both the callback and the dismiss depend on mSyncDoneListener being set; with no
        // listener the click does nothing.
        if (mSyncDoneListener != null) {
            mSyncDoneListener.syncDoneButtonClicked();
            dismissDialog();
        }
    }

    public void dismissDialog() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @NotNull
    @Override
    public List<Object> getSkinnableChildren() {
        // These views are null until initViews runs, so the list holds nulls if it is read before
        // onCreateView.
        List<Object> list = new ArrayList<>();
        list.add(title);
        list.add(valuePropText);
        list.add(syncDone);
        return list;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable(false) is passed to the dialog by DialogFragment, so back presses and
        // outside touches do not cancel it on their own.
        setStyle(STYLE_NORMAL, R.style.Theme_Garvelin);
        this.setCancelable(false);
        if (mContext == null) {
            // A recreated instance has no context, so no dialog is built and the fragment removes
            // itself.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, this.getTheme()) {
            @Override
            public void onBackPressed() {
                // Back is forwarded to the listener, or to the activity if there is no listener,
                // only when the context is an Activity. The super call does not close the dialog,
                // because the dialog is non-cancelable.
                if (mContext instanceof Activity) {
                    if (mBackPressedListener != null) {
                        mBackPressedListener.onBackPressed();
                    } else {
                        ((Activity) mContext).onBackPressed();
                    }
                }
                super.onBackPressed();
            }

        };
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContext == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_light_blue_sync, container, false);
        initViews(view);
        // The skin is applied after initViews so that getSkinnableChildren returns real views.
        SkinUtilsKt.readAndApplySkin(this, mContext, mSkin, null);
        (getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroyView();
    }

    @Override
    public Skin getSkin() {
        return mSkin;
    }

    public void setCloseButtonListener(View.OnClickListener listener) {
        this.onCloseClickListener = listener;

    }

    public void setIndeterminate() {
        // Animates the progress property toward 90 of a max of 100 over 60 seconds, so the bar
        // creeps toward 90% and never calls syncDone by itself.
        int time = 60000;
        int progress = 90;

        // A running, unpaused animation is left alone, so repeated calls do not restart it.
        if (mObjectAnimator != null && mObjectAnimator.isRunning() && !mObjectAnimator.isPaused()) {
            return;
        } else {
            mMax = 100;
            // The animator finds setProgress(float) by the name "progress" through reflection,
            // which is why setProgress carries @Keep.
            mObjectAnimator = ObjectAnimator.ofFloat(this, "progress", progress);
            mObjectAnimator.setDuration(time);
            mObjectAnimator.start();
        }
    }

    public void setMax(float max) {
        mMax = max;
    }



    @Keep
    public void setProgress(final float value) {
        // Converts the value to a percentage of mMax; for example, with mMax 250 and value 125 the
        // bar shows 50. Before the view exists progressBar is null, so the update is dropped and
        // syncDone is not triggered. Every update at or above mMax calls syncDone again.
        float percent = value / mMax;
        if (progressBar != null) {
            progressBar.setProgress((int) (percent * 100.0f));
            if (value >= mMax) {
                syncDone();
            }
        }


    }

    @Override
    public void setSkin(Skin skin) {
        mSkin = skin;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException from the transaction is swallowed, so the dialog is just not
        // shown. Committing with state loss allows adding it after the activity has saved its
        // state.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (java.lang.IllegalStateException exception) {
        }
    }

    public void showDialog() {
        // Shows nothing unless the constructor context is an Activity; the class name is used as
        // the fragment tag.
        if (mContext instanceof Activity) {
            show(((Activity) mContext).getFragmentManager(), this.getClass().getName());
        }
    }

    public void showSyncSuccessNotification(int newRecordCount) {
        // mNotification is assigned in initViews, so this must run after the view has been
        // created.
        mNotification.setNumReadings(newRecordCount);
        mNotification.show();
    }

    public void syncDone() {
        // The goal completion and the log run on the calling thread before any UI change, even
        // when the activity is gone.
        GoalsUtil.markSyncDeviceGoalAsComplete(mContext, mSyncDeviceType, mGoalCompletionSource, mGoalStartTimestamp, ((mGoalType != null) ? mGoalType.isExisting() : false));
        EventLogging.logDeviceSyncSuccessIfApplicable(mSyncDeviceType);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // The UI work is posted, so the fragment may have been removed by the time it
                // runs; isAdded guards the view changes.
                if (LightBlueSyncDialog.this.isAdded()) {
                    loadingSpinner.clearAnimation();
                    loadingSpinner.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    syncDone.setVisibility(View.VISIBLE);
                    title.setText(getString(R.string.data_synced_successfully));
                    // Only BLE meters relabel the button, as Done when background sync is disabled
                    // and Next otherwise; other device types keep the layout's text.
                    if (mSyncDeviceType.isBleMeter()) {
                        if (mSyncDeviceType.isBackgroundSyncDisabled()) {
                            syncDone.setText(getString(R.string.done));
                        } else {
                            syncDone.setText(getString(R.string.next));
                        }
                    }
                }
            });
        }

    }
}
