/*
 * Shared base for the app's screens, adding process-wide client alert dialogs, skin propagation,
 * locale wrapping and session and network hooks around the activity lifecycle. onCreate fetches
 * client alerts once per process through the static mAlertDialogShown flag and then loads the skin
 * from the launching intent. Every activity start made through the overridden startActivity
 * overloads carries that skin forward to the next in-package screen. onResume registers a network
 * receiver that retries the alert fetch when connectivity returns, and onPause unregisters it. The
 * static fields are shared by all subclasses, so alert state holds across every open screen.
 */
package com.garvelin.library.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.preferences.AppPreferences;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKGoal.GoalCompletionSource;
import com.garvelin.data.gkmodels.GKGoal.GoalType;
import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent;
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty;
import com.garvelin.i18n.LocalizedExtensions;
import com.garvelin.library.R;
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver;
import com.garvelin.library.models.ClientAlerts;
import com.garvelin.library.models.ClientAlerts.ClientAlert;
import com.garvelin.library.servertasks.GKGetClientAlertsTask;
import com.garvelin.library.ui.skin.Skin;
import com.garvelin.library.ui.skin.Skinnable;
import com.garvelin.library.utilities.AppStateListener;
import com.garvelin.library.utilities.AppStateUtil;
import com.garvelin.library.utilities.BrazeUtil;
import com.garvelin.library.utilities.SkinUtilsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;

import java.util.ArrayList;
import java.util.List;

import net.belnozo.easyflows.FlowActivity;

import org.jetbrains.annotations.NotNull;

public abstract class GarvelinBaseActivity extends FlowActivity implements AppStateListener, Skinnable {
    public static final String GARVELIN_PACKAGE_PREFIX = "com.garvelin.";
    /**
     * Set once any fetched alert is a forced update, even if its dialog is never shown; it is not
     * reset in this class.
     */
    private static boolean sHasForceUpdate;
    private static final String PLAY_STORE_LINK = "http://play.google.com/store/apps/details?id=%s";
    /**
     * Static so that alerts are fetched once for all screens: set true before each fetch and
     * cleared only when the fetch fails.
     */
    protected static boolean mAlertDialogShown = false;
    /**
     * Holds the most recently shown alert dialog across activities, so onDestroy can tell whether
     * the dying activity owns it.
     */
    private static AlertDialog mClientAlertDialog;
    public static boolean hasForceUpdate() { return sHasForceUpdate; }

    /**
     * Set from MockUtil.isRunningTest() in the constructor; when true, handleAlertDialogs returns
     * at once.
     */
    protected boolean mIgnoreAlerts;
    private NetworkStateChangedReceiver mNetworkStateChangedReceiver;

    private GarvelinDatabaseHelper databaseHelper = null;
    protected Skin skin = null;
    protected ArrayList<MenuItem> skinnableMenuItems = new ArrayList<>();
    public Logging logger;

    public GarvelinBaseActivity() {
        mIgnoreAlerts = MockUtil.isRunningTest();
        // getClass() gives the concrete subclass, so each screen logs under its own simple name.
        logger = Logging.getLogger(getClass().getSimpleName());
    }

    //Intercepts the Intent object and if it targets a com.garvelin. package, add a serializable extras "skin" to the bundle
    private Intent applySkinToIntent(Intent intent) {
        // Only intents with an explicit component in this package get the skin; an implicit
        // ACTION_VIEW intent has no component and passes through unchanged.
        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().startsWith(GARVELIN_PACKAGE_PREFIX)) {
            if (skin != null) {
                intent.putExtra("skin", skin);
            }
        }
        return intent;
    }

    private void loadSkin() {
        // A skin already set through setSkin is kept; otherwise the "skin" extra written by
        // applySkinToIntent is read, and it stays null if the extra is absent.
        if (skin == null) {
            Bundle extras = getIntent().getExtras();
            if (null != extras) {
                skin = (Skin) extras.getSerializable("skin");
            }
        }
    }

    /**
     * @param clientAlert The client alert to check
     * @return TRUE if the user has opted to dismiss this client alert, FALSE if not
     */
    private boolean wasAlertDismissed(ClientAlerts.ClientAlert clientAlert) {
        return AppPreferences.getDismissedClientAlertDialogs(this).contains(clientAlert.getGuid());
    }

    // Wraps the base context with the updated locale
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalizedExtensions.getUpdatedLocaleContextWrapper(newBase));
    }

    public GarvelinDatabaseHelper getDatabaseHelper() {
        // Lazily fetched once and then cached on this activity.
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getHelper(this);
        }
        return databaseHelper;
    }

    protected GoalCompletionSource getGoalCompletionSource() {
        String goalCompletionSource = getIntent().getStringExtra("source");
        // Only the exact value "goal" maps to GOAL; a missing or different "source" extra falls
        // back to AUTO_COMPLETE.
        if (goalCompletionSource != null && goalCompletionSource.equals("goal")) {
            return GoalCompletionSource.GOAL;
        }
        return GoalCompletionSource.AUTO_COMPLETE;
    }

    protected String getGoalStartTimestamp() {
        return getIntent().getStringExtra("goalStartTimestamp");
    }

    protected GoalType getGoalType() {
        return (GoalType) getIntent().getSerializableExtra("goalType");
    }

    /**
     * Go to the main screen of the app.
     *
     * @param mainActivity the activity class to bring to the front
     */
    protected void goToMainScreen(Class<?> mainActivity) {
        Intent i = new Intent(this, mainActivity);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of mainActivity to the front and
        // closes the activities above it, rather than stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    protected void handleAlertDialogs() {
        if (mIgnoreAlerts) {
            return;
        }

        // Set before the async call so that onCreate or a network change on another screen cannot
        // start a second fetch while this one runs.
        mAlertDialogShown = true;

        new GKGetClientAlertsTask(this).execute(new ApiListener<List<ClientAlert>>() {
            @Override
            public void onSuccess(List<ClientAlerts.ClientAlert> clientAlerts) {
                // Each alert gets its own dialog, so several alerts in one response stack several
                // dialogs, and mClientAlertDialog ends up as the last one shown.
                for (final ClientAlerts.ClientAlert alert : clientAlerts) {
                    // Check for forced update
                    if (ClientAlert.AlertType.FORCED_UPDATE.equals(alert.getAlertType())) {
                        sHasForceUpdate = true;
                    }

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GarvelinBaseActivity.this)
                            .setTitle(alert.getPopupTitle())
                            .setMessage(alert.getPopupContent())
                            .setCancelable(false)
                            .setPositiveButton(R.string.update, null);

                    // Only plain ALERT dialogs get a cancel button; any other type, such as a
                    // forced update, leaves the non-cancelable dialog with only the update button.
                    if (alert.getAlertType() == ClientAlert.AlertType.ALERT) {
                        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                            // Recording the guid makes wasAlertDismissed true for this alert, so
                            // later fetches skip it.
                            AppPreferences.addDismissedClientAlertDialog(GarvelinBaseActivity.this, alert.getGuid());
                            EventLogging.logEvent(AnalyticsEvent.APP_VERSION_WARNING_NOTIFICATION,
                                    EventProperty.CLICKED_BUTTON, "dismiss");
                            dialog.dismiss();
                        });
                    }

                    // Forced updates and other non-ALERT types are shown on every fetch; ALERT
                    // dialogs are shown only until the user dismisses them or taps update.
                    if (!isFinishing() && (alert.getAlertType() != ClientAlert.AlertType.ALERT || !wasAlertDismissed(alert))) {
                        final AlertDialog shownDialog = alertDialogBuilder.show();
                        mClientAlertDialog = shownDialog;

                        // Override button onClick to prevent closing the dialog
                        mClientAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                            // The app's own package name is filled into the store link pattern.
                            String url = String.format(PLAY_STORE_LINK, getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);

                            if (alert.getAlertType() == ClientAlert.AlertType.ALERT) {
                                EventLogging.logEvent(AnalyticsEvent.APP_VERSION_WARNING_NOTIFICATION,
                                        EventProperty.CLICKED_BUTTON, "update");
                                AppPreferences.addDismissedClientAlertDialog(GarvelinBaseActivity.this, alert.getGuid());
                                shownDialog.dismiss();
                            } else {
                                EventLogging.logEvent(AnalyticsEvent.APP_VERSION_FORCED_NOTIFICATION,
                                        EventProperty.CLICKED_UPDATE, true);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Clearing the flag lets the next onCreate or reconnect try the fetch again.
                mAlertDialogShown = false;
            }

            @Override
            public void onPreExecute() {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every activity creation, before the alert check and skin loading.
        TransportStatusReceiver.getInstance().setup(getApplicationContext());
        if (!GarvelinBaseActivity.mAlertDialogShown) {
            handleAlertDialogs();
        }
        loadSkin();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int size = menu.size();
        // Captures the items present before any inflation here; items later added from blank_menu
        // are not put in this list.
        for (int i = 0; i < size; i++) {
            skinnableMenuItems.add(menu.getItem(i));
        }
        // When the menu has no visible items but a skin is set, blank_menu is inflated before the
        // skin is applied.
        if (!menu.hasVisibleItems() && skin != null) {
            getMenuInflater().inflate(R.menu.blank_menu, menu);
        }
        readAndApplySkin();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Exceptions from the parent teardown are printed and swallowed, so the dialog cleanup
        // below still runs.
        try {
            super.onDestroy();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Only the activity that created the alert dialog dismisses it; other screens leave a
        // dialog shown by a different activity alone.
        if (mClientAlertDialog != null && mClientAlertDialog.isShowing() && mClientAlertDialog.getContext() == this) {
            mClientAlertDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppStateUtil.sharedInstance().onPause(this);
        unregisterReceiver(mNetworkStateChangedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppStateUtil.sharedInstance().onResume(this);
        // A new receiver is made on each resume; onPause unregisters this same instance, so the
        // two callbacks must stay paired.
        mNetworkStateChangedReceiver = new NetworkStateChangedReceiver(isConnected -> {
            // A reconnect retries the alert fetch only while no fetch has succeeded or is in
            // progress.
            if (isConnected == NetworkStateChangedReceiver.NetworkState.CONNECTED && !mAlertDialogShown) {
                handleAlertDialogs();
            }
        });
        NetworkStateChangedReceiver.watchNetwork(this);
        IntentFilter intentFilter = new IntentFilter("networkChangeAction");
        ContextCompat.registerReceiver(this, mNetworkStateChangedReceiver, intentFilter, 2);
    }

    @Override
    public void appCameToForeground() {

    }

    @Override
    public void appWentToBackground() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        BrazeUtil.openSessionIfSafe(this);
    }

    /**
     * Closes the Braze session when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        BrazeUtil.closeSession(this);
    }

    protected void readAndApplySkin() {
        SkinUtilsKt.readAndApplySkin(this, this, skin, skinnableMenuItems);
    }

    /**
     * Sets the requested orientation, except on Android API 26.
     */
    protected void setOrientation(int orientation) {
        if (VERSION.SDK_INT != VERSION_CODES.O) {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Every start that reaches this overload is passed through applySkinToIntent first.
        super.startActivity(this.applySkinToIntent(intent), options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(this.applySkinToIntent(intent), requestCode, options);
    }

    @NotNull
    @Override
    public List<Object> getSkinnableChildren() {
        // A new empty list each call, so this base class has no child skinnables of its own.
        return new ArrayList<>();
    }

    @Override
    public Skin getSkin() {
        return skin;
    }

    @Override
    public void setSkin(Skin skin) {
        this.skin = skin;
    }
}
