/*
 * Hosts one AlertFragment, built from the launching intent's extras with this activity as its
 * listener. When the fragment reports that it closed, the activity runs any pending runnable from
 * AlertManager and then finishes.
 */
package com.garvelin.mids.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.mids.R;
import com.garvelin.mids.core.AlertManager;
import com.garvelin.mids.fragment.AlertFragment;

public class AlertActivity extends GarvelinBaseActivity implements AlertFragment.AlertFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mids_dose_checkup_flow);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // getExtras() is null when the intent carried no extras; the value goes to the fragment as
        // it is.
        AlertFragment alertFragment = new AlertFragment(getIntent().getExtras(), this);
        fragmentTransaction.replace(R.id.fragment_holder, alertFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAlertClosed() {
        // The runnable is fetched at close time. If it is null, only finish() happens.
        Runnable buttonRunnable = AlertManager.getNextButtonRunnable();
        if (buttonRunnable != null) {
            buttonRunnable.run();
        }
        finish();
    }
}
