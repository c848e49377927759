/*
 * Gives fragments a database helper created on first use, a skin taken from the host activity or
 * the fragment arguments, and readers for goal extras on the host activity's intent. loadSkin runs
 * in both onCreate and onActivityCreated but does nothing once a skin is set, so the second call
 * matters only when the first left the skin null. Both start-activity overrides pass the intent
 * through applySkinToIntent before handing it to the superclass.
 */
package com.garvelin.library.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKGoal;
import com.garvelin.library.ui.skin.Skin;
import com.garvelin.library.ui.skin.Skinnable;
import com.garvelin.library.utilities.SkinUtilsKt;
import com.garvelin.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base fragment that holds a Skin taken from its host activity or its arguments, and passes that
 * skin on to the garvelin activities it starts.
 */
public abstract class GarvelinBaseFragment extends Fragment implements Skinnable {
    /**
     * Stays null until the first getDatabaseHelper call, then holds the helper for reuse.
     */
    private GarvelinDatabaseHelper databaseHelper = null;
    /**
     * A skin set earlier through setSkin or directly is kept, because loadSkin only fills this
     * field while it is null.
     */
    public Skin skin = null;

    protected Logging logger = Logging.getLogger(getClass().getSimpleName());

    /**
     * Uses the activity attached at the first call as context; later calls return the cached
     * helper without checking the activity again.
     */
    protected GarvelinDatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null)
            databaseHelper = DatabaseHelper.getHelper(getActivity());

        return databaseHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSkin();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSkin();
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(applySkinToIntent(intent), options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(applySkinToIntent(intent), requestCode, options);
    }

    private Intent applySkinToIntent(Intent intent) {
        // Only explicit intents whose target package starts with "com.garvelin." get the extra.
        // Implicit intents, other packages and a null skin leave the intent unchanged.
        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().startsWith("com.garvelin.") && skin != null) {
            intent.putExtra("skin", skin);
        }

        return intent;
    }

    /**
     * The host activity's skin takes precedence; the "skin" argument is read only when the
     * activity is not Skinnable or returned a null skin.
     */
    private void loadSkin() {
        if (skin == null) {
            if (getActivity() != null && getActivity() instanceof Skinnable) {
                skin = ((Skinnable) getActivity()).getSkin();
            }

            Bundle args = getArguments();

            if (args != null) {
                if (skin == null) {
                    skin = (Skin) args.getSerializable("skin");
                }
            }
        }
    }

    protected void readAndApplySkin() {
        // Passes the current skin, which may still be null if loadSkin found none; requireContext
        // throws when the fragment is not attached.
        SkinUtilsKt.readAndApplySkin(this, requireContext(), skin, null);
    }

    /**
     * Returns null when the fragment has no activity or the intent lacks the extra.
     */
    public String getGoalStartTimestamp() {
        if (getActivity() != null) {
            return getActivity().getIntent().getStringExtra("goalStartTimestamp");
        }

        return null;
    }

    /**
     * Only the exact string "goal" maps to GOAL; a missing extra, any other value or a detached
     * fragment all give AUTO_COMPLETE.
     */
    public GKGoal.GoalCompletionSource getGoalCompletionSource() {
        if (getActivity() != null) {
            String sourceStr = getActivity().getIntent().getStringExtra("source");
            if (sourceStr != null && sourceStr.equals("goal")) {
                return GKGoal.GoalCompletionSource.GOAL;
            }
            return GKGoal.GoalCompletionSource.AUTO_COMPLETE;
        }
        return GKGoal.GoalCompletionSource.AUTO_COMPLETE;
    }

    public GKGoal.GoalType getGoalType() {
        if (getActivity() != null) {
            // The cast throws ClassCastException if the "goalType" extra holds some other
            // Serializable type.
            return (GKGoal.GoalType)getActivity().getIntent().getSerializableExtra("goalType");
        }

        return null;
    }

    @Override
    public Skin getSkin() {
        return skin;
    }

    @Override
    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    @NotNull
    @Override
    public List<Object> getSkinnableChildren() {
        // Returns a new empty list on each call, so this fragment reports no skinnable children.
        return new ArrayList<>();
    }
}
