/*
 * Builds one page of a device pairing and sync tutorial as a RelativeLayout that inflates a shared
 * layout and then shows, hides and wires its widgets according to the page's screen type and the
 * device type. Callers set the page content on TutorialPageBuilder in a chained order and call
 * build(). The private constructor then reads that content back through the builder's static
 * accessors and keeps the builder for later refreshes. Button, subtitle, bottom-link and close
 * clicks go to one TutorialClickListener, together with the screen type, button type, the screen's
 * next action and the page position. Public setters and starters let the host update titles,
 * serial and status views, clocks and animations after construction. Two switches write tutorial
 * and background-sync preferences as they change.
 */
package com.garvelin.library.tutorial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.garvelin.data.models.device.DeviceList;
import com.garvelin.devicesync.ble.BleSyncUtility;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.GarvelinAndroidConfig;
import com.garvelin.library.R;
import com.garvelin.library.activity.TutorialActivity;
import com.garvelin.library.enums.ConnectedStatus;
import com.garvelin.library.ui.ConfirmTimeView;
import com.garvelin.library.ui.ConnectedStatusView;
import com.garvelin.library.ui.DialoqInsulinSelectionView;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.library.ui.LoadingDotsAnimation;
import com.garvelin.library.ui.NonLinearTutorialViewPager;
import com.garvelin.library.ui.PrimeDetectionView;
import com.garvelin.library.ui.SelectableCompatiblePen;
import com.garvelin.library.ui.SoloSmartInsulinSelectionView;
import com.garvelin.library.ui.SoloSmartStatusView;
import com.garvelin.library.ui.skin.Skin;
import com.garvelin.library.ui.skin.Skinnable;
import com.garvelin.library.utilities.PixelUtility;
import com.garvelin.localpersistence.DeviceListManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.MockUtil;
import com.garvelin.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.preferences.AppPreferences;

import org.jetbrains.annotations.NotNull;

/**
 * A tutorial page view that can also be styled through the Skinnable contract. Its skinnable
 * children are the titles, the error code, the action button and, when one was set up, the cancel
 * button.
 */
public class LightBlueTutorialPage extends RelativeLayout implements Skinnable {
    /**
     * Stays null until a skin is assigned through setSkin; this class only stores and returns it.
     */
    private Skin skin = null;

    @Override
    public Skin getSkin() {
        return skin;
    }

    @Override
    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    /**
     * Tells the listener which of the three bottom buttons was pressed, since every button reports
     * the same next-button action.
     */
    public enum ButtonType {
        ACTION, CANCEL, SKIP
    }

    /**
     * Callbacks for user input on a page. Each click is forwarded with the actions and device type
     * the page held when it was built.
     */
    public interface TutorialClickListener {
        void onSubtitleTextClick(TutorialScreenActions.Action action, TutorialScreenActions.Action textButtonAction, SyncDeviceType syncDeviceType);
        void onTutorialButtonClick(SyncTutorialScreen.TutorialScreenType screenType,
                                   ButtonType buttonType,
                                   TutorialScreenActions.Action action,
                                   int position);
        void onTutorialCloseImageButtonClick();
        void onBottomLinkClick(TutorialScreenActions.Action action, SyncDeviceType syncDeviceType);
    }

    /**
     * Collects one page's content before the view exists. Setters that resolve resources need the
     * context given here. mainTitle(SyncDeviceType) reads the screen type already stored, so
     * tutorialScreenType must come earlier in the chain.
     */
    public static class TutorialPageBuilder {
        private int mTutorialImageRes;
        private TutorialClickListener mTutorialClickListener;
        private String mMainTitle;
        private String mSubtitle;
        private String mActionButtonText;
        private Drawable mTutorialImage;
        private boolean mAlertMeterNotConnected;
        private Bundle mOptions;
        private SyncTutorialScreen.TutorialScreenType mScreenType;
        private int mPosition;
        private TutorialScreenActions mScreenActions;
        private Drawable mTutorialImagesOverlay;
        private List<SelectableCompatiblePen> mInsulins;
        private LightBlueDotControl.Dots mDots;
        private Context context;

        /**
         * Keeps the context that the resource-based setters use to resolve strings and drawables.
         */
        public TutorialPageBuilder(Context context) {
            this.context = context;
        }

        /**
         * A resource id of 0 is ignored, so any earlier image and id stay as they were. Both the
         * drawable and its id are stored because the page checks the id against its list of margin
         * images.
         */
        public TutorialPageBuilder tutorialImage(int tutorialRes) {
            if (tutorialRes != 0) {
                mTutorialImage = ContextCompat.getDrawable(context, tutorialRes);
                mTutorialImageRes = tutorialRes;
            }
            return this;
        }

        /**
         * A resource id of 0 leaves the overlay unset. The page then shows the plain image instead
         * of a layered one.
         */
        public TutorialPageBuilder tutorialImageOverlay(int tutorialRes) {
            if (tutorialRes != 0) {
                mTutorialImagesOverlay = ContextCompat.getDrawable(context, tutorialRes);
            }
            return this;
        }

        public TutorialPageBuilder mainTitle(String mainTitle) {
            this.mMainTitle = mainTitle;
            return this;
        }

        public TutorialPageBuilder mainTitle(int mainTitle) {
            this.mMainTitle = context.getString(mainTitle);
            return this;
        }

        /**
         * Builds the title from the device's brand and model for the current screen type. If
         * tutorialScreenType has not been called yet, the screen type passed on is null.
         */
        public TutorialPageBuilder mainTitle(SyncDeviceType syncDeviceType) {
            this.mMainTitle = getTitleString(context, syncDeviceType, this.mScreenType);
            return this;
        }

        /**
         * An id of 0 stores null, and the page then hides the whole action-button row.
         */
        public TutorialPageBuilder actionButtonText(int actionButtonText) {
            this.mActionButtonText = actionButtonText != 0 ? context.getString(actionButtonText)  : null;
            return this;
        }

        public TutorialPageBuilder alertMeterNotConnected(boolean alert) {
            this.mAlertMeterNotConnected = alert;
            return this;
        }

        public TutorialPageBuilder options(Bundle options) {
            this.mOptions = options;
            return this;
        }

        public TutorialPageBuilder position(int position) {
            this.mPosition = position;
            return this;
        }

        /**
         * Unlike the int overload, a null string is stored as given and clears any subtitle set
         * earlier.
         */
        public TutorialPageBuilder subtitle(String subtitle) {
            this.mSubtitle = subtitle;
            return this;
        }

        /**
         * An id of 0 keeps any subtitle set earlier instead of clearing it.
         */
        public TutorialPageBuilder subtitle(int subtitle) {
            if (subtitle !=0) {
                this.mSubtitle = context.getString(subtitle);
            }
            return this;
        }

        public TutorialPageBuilder tutorialClickListener(TutorialClickListener listener) {
            this.mTutorialClickListener = listener;
            return this;
        }

        public TutorialPageBuilder tutorialScreenType(SyncTutorialScreen.TutorialScreenType screenType) {
            this.mScreenType = screenType;
            return this;
        }

        public TutorialPageBuilder tutorialScreenActions(TutorialScreenActions actions) {
            this.mScreenActions = actions;
            return this;
        }

        public TutorialPageBuilder selectableInsulins(List<SelectableCompatiblePen> insulins) {
            this.mInsulins = insulins;
            return this;
        }

        public TutorialPageBuilder progresBarDots(LightBlueDotControl.Dots dots) {
            this.mDots = dots;
            return this;
        }

        /**
         * Each call inflates and sets up a new page from the builder's current values. The page
         * keeps a reference to this builder rather than a copy.
         */
        public LightBlueTutorialPage build() {
            return new LightBlueTutorialPage(context, this);
        }

        /**
         * The static accessors below let the page read the builder's private fields. Only the
         * overlay has a setter, which the background-sync refresh uses.
         */
        static String getActionButtonText(TutorialPageBuilder builder) {
            return builder.mActionButtonText;
        }

        static boolean getAlertMeterNotConnected(TutorialPageBuilder builder) {
            return builder.mAlertMeterNotConnected;
        }

        static LightBlueDotControl.Dots getDots(TutorialPageBuilder builder) {
            return builder.mDots;
        }

        static List<SelectableCompatiblePen> getInsulins(TutorialPageBuilder builder) {
            return builder.mInsulins;
        }

        static String getMainTitle(TutorialPageBuilder builder) {
            return builder.mMainTitle;
        }

        static Bundle getOptions(TutorialPageBuilder builder) {
            return builder.mOptions;
        }

        static int getPosition(TutorialPageBuilder builder) {
            return builder.mPosition;
        }

        static TutorialScreenActions getScreenActions(TutorialPageBuilder builder) {
            return builder.mScreenActions;
        }

        static SyncTutorialScreen.TutorialScreenType getScreenType(TutorialPageBuilder builder) {
            return builder.mScreenType;
        }

        static String getSubtitle(TutorialPageBuilder builder) {
            return builder.mSubtitle;
        }

        static TutorialClickListener getTutorialClickListener(TutorialPageBuilder builder) {
            return builder.mTutorialClickListener;
        }

        static Drawable getTutorialImage(TutorialPageBuilder builder) {
            return builder.mTutorialImage;
        }

        static int getTutorialImageRes(TutorialPageBuilder builder) {
            return builder.mTutorialImageRes;
        }

        static Drawable getTutorialImagesOverlay(TutorialPageBuilder builder) {
            return builder.mTutorialImagesOverlay;
        }

        /**
         * Lets the page replace the overlay after construction. The image only uses it if the
         * constructor reads it afterwards.
         */
        static void setTutorialImagesOverlay(TutorialPageBuilder builder, Drawable drawable){
            builder.mTutorialImagesOverlay = drawable;
        }
    }

    private NonLinearTutorialViewPager mViewPager;
    private LoadingDotsAnimation mLoadingDotsAnimation;
    private ScrollView scrollView;
    private View horizontalLine;
    private LightBlueDotControl mProgressDots;
    private GarvelinTextView lblMainTitle;
    private GarvelinTextView lblSubTitle;
    private GarvelinTextView errorCodeText;
    private GarvelinTextView lblBottomLink;
    /**
     * Set only when the page's context is a TutorialActivity, and used to finish the activity from
     * the do-not-show-again dialog.
     */
    private TutorialActivity mTutorialActivity;
    private PrimeDetectionView mPrimeDetectionView;
    private ImageView imgTutorialImage;
    private SwitchCompat mDontShowAgainSwitch;
    private LinearLayout mDontShowAgainLayout;
    private SwitchCompat mBackgroundSwitch;
    private RelativeLayout mBackgroundSwitchLayout;
    private EditText mSerialEditText;
    private GarvelinTextView mSerialDisplay;
    private DialoqInsulinSelectionView mDialoqInsulinSelection;
    private SoloSmartInsulinSelectionView mSoloSmartInsulinSelection;
    private ConfirmTimeView mConfirmTimeView;
    private SoloSmartStatusView mSoloSmartStatusView;
    private ConnectedStatusView mConnectedStatusView;
    private ConstraintLayout mActionButtonsLayout;
    private Button btnAction;
    private Button btnSkip;
    private Button btnCancel;
    private View btnSeparator;
    /**
     * Comes from the hosting TutorialActivity, not from the builder, so it stays null for other
     * contexts.
     */
    private SyncDeviceType mSyncDeviceType;
    private TutorialClickListener mTutorialClickListener;
    private SyncTutorialScreen.TutorialScreenType mScreenType;
    private TutorialScreenActions mScreenActions;
    private boolean mAlertMeterNotConnected;
    private int mPosition;
    private ImageButton mCloseBtn;
    /**
     * Kept after construction so refreshBackgroundSyncingSwitch can fall back to the original
     * subtitle and store an error overlay.
     */
    private TutorialPageBuilder builder;

    /**
     * Tutorial images that are shown with horizontal margins.
     */
    private List<Integer> mDrawableWithMargins = Arrays.asList(
            R.drawable.pairing_illustration,
            R.drawable.paired_illustration,
            R.drawable.pairing_error_illustration
    );

    /**
     * True when the scroll view has content beyond either edge, where -1 checks upward and 1
     * checks downward.
     */
    private boolean canScroll() {
        return scrollView.canScrollVertically(-1) || scrollView.canScrollVertically(1);
    }

    /**
     * Tempo smart button titles use only the model. Pairing, syncing and end screens each get
     * their own string, and every other screen type falls to the sync string with an empty second
     * argument.
     */
    private static String getStringForTempoSmartButton(Context context, SyncDeviceType syncDeviceType, SyncTutorialScreen.TutorialScreenType mScreenType, String model){
        switch (mScreenType){
            case START_PAIRING:
                return context.getString(R.string.pair_brand_model, model, "");
            case START_SYNC:
                return context.getString(R.string.lilly_tempo_press_and_hold_button, model);
            case END:
                return context.getString(R.string.lilly_tempo_is_now_paired, model);
        }
        // The same empty second argument as the pairing case fills the slot that other devices use
        // for the model.
        return context.getString(R.string.sync_brand_model, model, "");
    }

    /**
     * Looks up brand and model for the device. Tempo smart buttons get screen-specific wording,
     * and every other device gets a pair or sync string filled with brand then model.
     */
    public static String getTitleString(Context context, SyncDeviceType syncDeviceType, SyncTutorialScreen.TutorialScreenType mScreenType){
        DeviceList.BrandModelPair pair = DeviceListManager.brandModelPairFrom(syncDeviceType, context);
        if(syncDeviceType == SyncDeviceType.TEMPO_SMART_BUTTON){
            return getStringForTempoSmartButton(context, syncDeviceType, mScreenType, pair.model);
        }
        // Only START_PAIRING uses the pairing wording. Every other screen type, including END,
        // uses the sync wording.
        int tutorial_title_string = mScreenType.equals(SyncTutorialScreen.TutorialScreenType.START_PAIRING) ? R.string.pair_brand_model : R.string.sync_brand_model;
        return context.getString(tutorial_title_string, pair.brand, pair.model);
    }

    /**
     * The check compares the subtitle's plain text with the spanned's plain text, so calling this
     * twice with the same text appends it only once.
     */
    public void appendSubtitleIfNotContains(Spanned spanned){
        if(lblSubTitle.getText().toString().contains(spanned)){
            return;
        }
        lblSubTitle.append(spanned);
    }

    public TutorialScreenActions.Action getBackButtonScreenAction() {
        return mScreenActions.getBackButton();
    }

    public String getDialoqInsulinsSelection() {
        return mDialoqInsulinSelection.getSelectedInsulinsString();
    }

    public String getEnteredSerialNumber() {
        // Removes all whitespace, so a typed "12 34 56" comes back as "123456".
        String ret = mSerialEditText.getText().toString().replaceAll("\\s+","");
        return ret;
    }

    public TutorialScreenActions.Action getNextButtonScreenAction() {
        return mScreenActions.getNextButton();
    }

    /**
     * The cancel button is only looked up on some screen types, so it is added only when one of
     * those branches assigned it.
     */
    @NotNull
    @Override
    public List<Object> getSkinnableChildren() {
        List<Object> result = new ArrayList<>();
        result.add(lblMainTitle);
        result.add(lblSubTitle);
        result.add(errorCodeText);
        result.add(btnAction);
        if (btnCancel != null) {
            result.add(btnCancel);
        }
        return result;
    }

    public SelectableCompatiblePen getSoloSmartInsulin() {
        return mSoloSmartInsulinSelection.getSelectedInsulin();
    }

    public TutorialScreenActions.Action getTextButtonScreenAction() {
        return mScreenActions.getTextButton();
    }

    /**
     * After each layout pass, the divider line is shown only while the content can scroll.
     * INVISIBLE keeps its space, so the layout does not shift when it toggles.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(canScroll()){
            horizontalLine.setVisibility(VISIBLE);
        }
        else{
            horizontalLine.setVisibility(INVISIBLE);
        }
    }

    /**
     * Shows the background-sync switch only on background sync screens for devices that support
     * it, and handles Dexcom transmitters separately. It runs twice from the constructor, and the
     * host can call it again later.
     */
    public void refreshBackgroundSyncingSwitch() {
        // By Java precedence this reads as (not BACKGROUND_SYNC and not BACKGROUND_SYNC_END) or
        // Dexcom or not background-syncable. The device map lookup therefore only runs for
        // non-Dexcom devices on one of the two background sync screens.
        if (mScreenType != SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC
                && mScreenType != SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END
                || mSyncDeviceType == SyncDeviceType.DEXCOM_TRANSMITTER
                || !BleSyncUtility.getGarvelinBleDeviceMap().get(mSyncDeviceType).getBackgroundSyncable()) {
            mBackgroundSwitchLayout.setVisibility(GONE);
            // Dexcom transmitters get no switch. On the BACKGROUND_SYNC screen their subtitle is
            // replaced based on the stored days until the transmitter expires.
            if (mScreenType == SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC
                    && mSyncDeviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
                int days = AppPreferences.getDexcomTransmitterDaysUntilExpiration(getContext());
                // A stored -1 restores the builder's subtitle. A positive count shows the ongoing
                // message with that number of days, and any other value shows the expired title
                // and message.
                if (days != -1) {
                    if (days > 0) {
                        lblSubTitle.setText(Html.fromHtml(getContext().getString(R.string.dexcom_background_sync_ongoing, days)));
                    }
                    else {
                        lblMainTitle.setText(getContext().getString(R.string.dexcom_time_to_pair_new));
                        lblSubTitle.setText(Html.fromHtml(getContext().getString(R.string.dexcom_background_sync_expired)));
                        // When this runs from the constructor, the image step that follows picks
                        // up this overlay. Later calls only store it on the builder.
                        TutorialPageBuilder.setTutorialImagesOverlay(builder, ContextCompat.getDrawable(getContext(), R.drawable.overlay_error_icon));
                    }
                } else {
                    lblSubTitle.setText(Html.fromHtml(TutorialPageBuilder.getSubtitle(builder)));
                }
            }
            return;
        }
        // The switch starts from the saved preference. Its listener is attached after setChecked,
        // so loading the saved state does not write it back or log an event.
        mBackgroundSwitchLayout.setVisibility(VISIBLE);
        // Each toggle saves the new state, tells the application about it and logs it, in that
        // order.
        mBackgroundSwitch.setChecked(AppPreferences.isBackgroundBleSyncing(getContext()));
        mBackgroundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppPreferences.setBackgroundBleSyncing(getContext(), isChecked);
            GarvelinAndroidConfig.sharedInstance().getGarvelinApplication().onChangeBackgroundSyncingState(isChecked);
            logBackgroundSyncingSwitchEvent(isChecked);
        });
    }

    /**
     * Records the switch choice as the text "On" or "Off" under the selection property.
     */
    private void logBackgroundSyncingSwitchEvent(boolean enable) {
        EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.BLE_FOREGROUND_SERVICE,
                EventLoggingConstants.EventProperty.SELECTION,
                enable ? "On" : "Off");
    }

    /**
     * A static route into the private toggle, used by the serial text watcher through the page
     * reference it is given.
     */
    static void updateActionButtonForPage(LightBlueTutorialPage page){
        page.toggleBtnEnabledAfterSerialChange();
    }

    private void toggleBtnEnabledAfterSerialChange(){
        // The action button is enabled only when the serial has exactly six characters after
        // whitespace is stripped. For example, "12 34 5" gives five characters and leaves it
        // disabled.
        btnAction.setEnabled(getEnteredSerialNumber().length() == 6);
    }

    public void setConnectedStatus(ConnectedStatus connectedStatus) {
        mConnectedStatusView.setStatus(connectedStatus);
    }

    /**
     * Puts the code into the error_code_text format and reveals the label, which otherwise keeps
     * its layout visibility.
     */
    public void setErrorCodeText(int errorCode) {
        errorCodeText.setText(String.format(getContext().getString(R.string.error_code_text), errorCode));
        errorCodeText.setVisibility(VISIBLE);
    }

    public void setSerialNumber(String serial) {
        mSerialDisplay.setText(serial);
    }

    public void setSoloSmartStatusData(SoloSmartStatusView.SoloSmartStatusData data) {
        mSoloSmartStatusView.setData(data);
    }

    public void setSubtitle(String subtitle) {
        lblSubTitle.setText(subtitle);
    }

    public void setTitle(String title) {
        lblMainTitle.setText(title);
    }

    public void showDialoqId(String id) {
        lblSubTitle.setVisibility(VISIBLE);
        lblSubTitle.setText(getContext().getString(R.string.dialoq_id_display, id));
    }

    public void startClock() {
        mConfirmTimeView.startClock();
    }

    public void startNotificationWarningDelay() {
        mLoadingDotsAnimation.startNotificationWarningDelay();
    }

    public void startSearchAnimation() {
        // Under tests the dots are left still, while their visibility is unchanged.
        if (!MockUtil.isRunningTest()) {
            mLoadingDotsAnimation.startAnimations();
        }
    }

    public void stopClock() {
        mConfirmTimeView.stopClock();
    }

    /**
     * Inflates the shared layout into this view and copies the builder's values into fields. It
     * then runs one block per screen type to show widgets and attach listeners. Later blocks can
     * override earlier ones, for example the action-button text check and the HELP block after the
     * cancel set-up.
     */
    private LightBlueTutorialPage(final Context context, TutorialPageBuilder builder) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.page_tutorial_light_blue, this);
        // The device type is only known through the hosting activity, and many checks below
        // compare against it.
        if (context instanceof TutorialActivity) {
            mTutorialActivity = (TutorialActivity) context;
            mSyncDeviceType = mTutorialActivity.getSyncDeviceType();
        }

        // Stored before anything else reads it, because refreshBackgroundSyncingSwitch below uses
        // it.
        this.builder = builder;

        mPosition = TutorialPageBuilder.getPosition(builder);
        mTutorialClickListener = TutorialPageBuilder.getTutorialClickListener(builder);
        mScreenType = TutorialPageBuilder.getScreenType(builder);
        mScreenActions = TutorialPageBuilder.getScreenActions(builder);
        mAlertMeterNotConnected = TutorialPageBuilder.getAlertMeterNotConnected(builder);

        mLoadingDotsAnimation = (LoadingDotsAnimation) findViewById(R.id.loading_dots);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        horizontalLine = findViewById(R.id.horizontal_line);
        mProgressDots = (LightBlueDotControl) findViewById(R.id.progress_dots);
        lblMainTitle = (GarvelinTextView) findViewById(R.id.title_text);

        lblSubTitle = (GarvelinTextView) findViewById(R.id.sub_text);
        errorCodeText = (GarvelinTextView) findViewById(R.id.errorCode);
        lblBottomLink = (GarvelinTextView) findViewById(R.id.bottom_link);
        // Clicks anywhere on the subtitle report the next and text-button actions. Links inside
        // the subtitle are also handled by the movement method set further down.
        lblSubTitle.setOnClickListener(view -> mTutorialClickListener.onSubtitleTextClick(
                getNextButtonScreenAction(), getTextButtonScreenAction(), mSyncDeviceType));

        mPrimeDetectionView = (PrimeDetectionView) findViewById(R.id.primeDetectionView);
        imgTutorialImage = (ImageView) findViewById(R.id.tutorial_image);
        mDontShowAgainSwitch = (SwitchCompat) findViewById(R.id.dont_show_again_switch);
        mDontShowAgainLayout = (LinearLayout) findViewById(R.id.dont_show_again_layout);
        mBackgroundSwitch = (SwitchCompat) findViewById(R.id.background_sync_switch);
        mBackgroundSwitchLayout = (RelativeLayout) findViewById(R.id.background_sync_switch_layout);
        mSerialEditText = (EditText) findViewById(R.id.serial_edit_text);
        mSerialDisplay = (GarvelinTextView) findViewById(R.id.serial_display);
        mDialoqInsulinSelection = (DialoqInsulinSelectionView) findViewById(R.id.dialoq_insulin_selection);
        mSoloSmartInsulinSelection = (SoloSmartInsulinSelectionView) findViewById(R.id.solosmart_insulin_selection);
        mConfirmTimeView = (ConfirmTimeView) findViewById(R.id.clock_view);
        mSoloSmartStatusView = findViewById(R.id.solosmart_status_view);
        mConnectedStatusView = findViewById(R.id.connectedStatus);
        mActionButtonsLayout = (ConstraintLayout) findViewById(R.id.action_buttons_layout);
        btnAction = (Button) findViewById(R.id.action_button);
        btnAction.setOnClickListener(view -> mTutorialClickListener.onTutorialButtonClick(
                mScreenType, ButtonType.ACTION, getNextButtonScreenAction(), mPosition));
        btnSkip = (Button) findViewById(R.id.btn_skip);

        // Read from the optional options Bundle, defaulting to false when the Bundle or the key is
        // missing. This flag also hides the close button below.
        boolean hasSkipButton = TutorialPageBuilder.getOptions(builder) != null && TutorialPageBuilder.getOptions(builder).getBoolean("showSkipButton", false);

        // The skip button needs all of these: the flag, kiosk mode, the first page (position 0) of
        // a START_PAIRING tutorial, and the NO_METER device type.
        if (hasSkipButton && AppPreferences.KioskPreferences.isKioskMode(context) &&
                mScreenType.equals(SyncTutorialScreen.TutorialScreenType.START_PAIRING) &&
                mSyncDeviceType == SyncDeviceType.NO_METER && mPosition == 0) {
            btnSkip.setVisibility(VISIBLE);
            btnSkip.setOnClickListener(view -> mTutorialClickListener.onTutorialButtonClick(mScreenType,
                    ButtonType.SKIP, getNextButtonScreenAction(), mPosition));
        } else {
            btnSkip.setVisibility(GONE);
        }

        // Only Dialoq devices get the hint, the disabled start state and the six-character check.
        // Other devices on this screen get a plain, always-enabled field.
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.SERIAL_ENTER) {
            mSerialEditText.setVisibility(VISIBLE);
            if (mSyncDeviceType == SyncDeviceType.NOVO_NORDISK_DIALOQ) {
                mSerialEditText.setHint(context.getString(R.string.dialoq_enter_id_hint));
                btnAction.setEnabled(false);
                mSerialEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateActionButtonForPage(LightBlueTutorialPage.this);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Applies the rule once to the current text, so the button state matches even
                // before any typing.
                toggleBtnEnabledAfterSerialChange();
            }
        }
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.SERIAL_CONFIRMATION) {
            mSerialDisplay.setVisibility(VISIBLE);
        }

        // The action stays disabled until the selection view reports at least one insulin, and it
        // follows every later change.
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.DIALOQ_INSULIN_SELECTION) {
            btnAction.setEnabled(false);
            mDialoqInsulinSelection.setVisibility(VISIBLE);
            mDialoqInsulinSelection.setChangedListener(isAtLeastOneInsulinSelected -> btnAction.setEnabled(isAtLeastOneInsulinSelected));
        }

        if (mScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_INSULIN_SELECTION) {
            btnAction.setEnabled(false);
            mSoloSmartInsulinSelection.setVisibility(VISIBLE);
            // Any selection enables the action. Nothing here disables it again.
            mSoloSmartInsulinSelection.setChangedListener(insulin -> btnAction.setEnabled(true));
            mSoloSmartInsulinSelection.setSelectableInsulins(TutorialPageBuilder.getInsulins(builder));
        }

        if (mScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_PAIRED) {
            mConnectedStatusView.setVisibility(VISIBLE);
        }

        // Places the subtitle below the clock by adding a RelativeLayout rule to its existing
        // params.
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.CLOCK_VIEW) {
            mConfirmTimeView.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lblSubTitle.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.clock_view);
            lblSubTitle.setLayoutParams(params);
        }

        if (mScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_PAIRED ||
                mScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_REMOVE_PAIRING) {
            mSoloSmartStatusView.setVisibility(VISIBLE);
        }

        // Dexcom transmitters never get this cancel button. OMNIPOD_CONSENT relabels it as
        // disagree and shows the bottom link, BACKGROUND_SYNC relabels it as manual sync, and
        // SET_TIME keeps the layout's label.
        if ((mScreenType == SyncTutorialScreen.TutorialScreenType.SET_TIME
                || mScreenType == SyncTutorialScreen.TutorialScreenType.OMNIPOD_CONSENT
                || mScreenType == SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC)
                && mSyncDeviceType != SyncDeviceType.DEXCOM_TRANSMITTER) {
            btnCancel = (Button) findViewById(R.id.cancel_button);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(view -> mTutorialClickListener.onTutorialButtonClick(
                    mScreenType, ButtonType.CANCEL, getNextButtonScreenAction(), mPosition));

            btnSeparator = findViewById(R.id.buttons_separator);
            btnSeparator.setVisibility(View.VISIBLE);

            // The bottom link exists only on the consent screen and reports the next action with
            // the device type.
            if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.OMNIPOD_CONSENT)) {
                btnCancel.setText(R.string.disagree);
                lblBottomLink.setVisibility(VISIBLE);
                lblBottomLink.setOnClickListener(view -> mTutorialClickListener.onBottomLinkClick(
                        getNextButtonScreenAction(), mSyncDeviceType));
            } else if (mScreenType == SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC) {
                btnCancel.setText(R.string.manual_sync);
            }
        }

        // Both SoloSmart screens show cancel and action stacked vertically instead of side by
        // side. The action button gets the red rounded style.
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_PAIRED ||
                mScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_REMOVE_PAIRING) {
            btnCancel = findViewById(R.id.cancel_button);
            if (mScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_PAIRED) {
                btnCancel.setText(R.string.pair_again);
            } else {
                btnCancel.setText(R.string.cancel);
            }

            // Stack the cancel button above the action button
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mActionButtonsLayout);
            // The int sides are ConstraintSet constants: 3 is TOP, 4 is BOTTOM, 6 is START and 7
            // is END. Cancel's bottom meets action's top, and cancel is pinned to the parent's
            // end.
            constraintSet.connect(R.id.cancel_button, 4, R.id.action_button, 3, 0);
            constraintSet.connect(R.id.cancel_button, 7, R.id.action_buttons_layout, 7, 0);
            constraintSet.connect(R.id.action_button, 3, R.id.cancel_button, 4, 0);
            constraintSet.connect(R.id.action_button, 6, R.id.action_buttons_layout, 6, 0);
            // Adds an 11dp gap above the action button. The set only takes effect when applyTo
            // runs below.
            constraintSet.setMargin(R.id.action_button, 3, PixelUtility.dpToPixels(context.getResources(), 11));
            btnAction.setTextAppearance(R.style.FtueLightRoundedButtonRed);
            btnAction.setBackgroundResource(R.drawable.clickable_red_button_rounded);
            constraintSet.applyTo(mActionButtonsLayout);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(view -> mTutorialClickListener.onTutorialButtonClick(
                    mScreenType, ButtonType.CANCEL, getNextButtonScreenAction(), mPosition));
        }

        mCloseBtn = (ImageButton) findViewById(R.id.close_button);
        mCloseBtn.setOnClickListener(view -> mTutorialClickListener.onTutorialCloseImageButtonClick());
        // The close button and the skip option are exclusive: any page with the skip flag hides
        // close, even when the skip button itself stays hidden.
        mCloseBtn.setVisibility(hasSkipButton ? GONE : VISIBLE);

        // The do-not-show-again option appears only on BEGIN screens for USB devices or devices
        // with microcontroller transport.
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.BEGIN &&
                (mSyncDeviceType.usesUsb() || mSyncDeviceType.transportType.equals(TransportType.MICROCONTROLLER))) {
            mDontShowAgainLayout.setVisibility(VISIBLE);
        } else {
            mDontShowAgainLayout.setVisibility(GONE);
        }

        // First pass. The subtitle branch below may overwrite its Dexcom text, so it runs again
        // there.
        refreshBackgroundSyncingSwitch();
        // The switch is on when the tutorial is set not to show. Its listener is attached
        // afterwards, so this initial state does not open the dialog.
        mDontShowAgainSwitch.setChecked(!AppPreferences.doShowTutorialForDevice(getContext(), mSyncDeviceType));
        // The preference is written whenever the switch changes, before and regardless of the
        // answer in the dialog.
        mDontShowAgainSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!AppPreferences.KioskPreferences.isKioskMode(context) && isChecked) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                builder1.setMessage(R.string.continue_tutorial);
                builder1.setNegativeButton(R.string.no, (dialog, which) -> {
                    // Answering no ends the tutorial by finishing the hosting activity with -1.
                    // Answering yes only closes the dialog.
                    mTutorialActivity.finishWithResult(-1);
                });
                builder1.setPositiveButton(R.string.yes, null);
                builder1.show();
            }

            // Stored per device by its unique name, as the inverse of the switch.
            if (mSyncDeviceType != null) {
                AppPreferences.setTutorialPreference(getContext(), mSyncDeviceType.uniqueName, !isChecked);
            }
        });

        // The search animation is shown on METER_SEARCH screens except for SoloSmart devices.
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.METER_SEARCH &&
                mSyncDeviceType != SyncDeviceType.SANOFI_SOLOSMART) {
            mLoadingDotsAnimation.setVisibility(VISIBLE);
        } else {
            mLoadingDotsAnimation.setVisibility(GONE);
        }

        // A null title keeps whatever the inflated layout shows.
        if (TutorialPageBuilder.getMainTitle(builder) != null) {
            lblMainTitle.setText(TutorialPageBuilder.getMainTitle(builder));
        }
        if (TutorialPageBuilder.getSubtitle(builder) != null) {
            // On SET_TIME the builder's subtitle only has to be non-null. The text shown is built
            // from the device's display name instead.
            if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.SET_TIME)) {
                lblSubTitle.setText(Html.fromHtml(String.format(getResources().getString(R.string.auto_meter_time,
                        getResources().getString(mSyncDeviceType.displayNameResourceId)))));
            } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.OMNIPOD_CONSENT)) {
                // Colors the privacy notice phrase inside the consent text with the primary action
                // color.
                lblSubTitle.setText(StringUtility.colorSectionOfText(TutorialPageBuilder.getSubtitle(builder),
                        ContextCompat.getColor(context, R.color.actionPrimary),
                        context.getString(R.string.privacy_notice)));
            } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.EXPLANATION)) {
                // Explanation screens, and Dexcom subtitles below, enlarge both the subtitle and
                // the error code so they stay the same size.
                errorCodeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                lblSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                lblSubTitle.setText(Html.fromHtml(TutorialPageBuilder.getSubtitle(builder)));
            } else {
                if (mSyncDeviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
                    errorCodeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    lblSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                lblSubTitle.setText(Html.fromHtml(TutorialPageBuilder.getSubtitle(builder)));
                // Needed again because the line above resets the subtitle that the first pass may
                // have replaced with Dexcom expiration text.
                refreshBackgroundSyncingSwitch();
            }
            // Makes links in the HTML subtitle respond to taps.
            lblSubTitle.setMovementMethod(LinkMovementMethod.getInstance());
            if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION)) {
                mPrimeDetectionView.setVisibility(VISIBLE);
            }
        } else if (mScreenType == SyncTutorialScreen.TutorialScreenType.METER_SEARCH) {
            lblSubTitle.setVisibility(GONE);
            mActionButtonsLayout.setVisibility(GONE);
        } else {
            // INVISIBLE keeps the subtitle's space, so the page layout does not move.
            lblSubTitle.setVisibility(INVISIBLE);
        }


        // A null or empty action text hides the action button and removes the whole button row.
        // This also hides any cancel button set up above, if it sits in that row.
        if (TutorialPageBuilder.getActionButtonText(builder) != null) {
            if (!TutorialPageBuilder.getActionButtonText(builder).isEmpty()) {
                btnAction.setVisibility(VISIBLE);
                btnAction.setText(TutorialPageBuilder.getActionButtonText(builder));
            } else {
                btnAction.setVisibility(INVISIBLE);
                mActionButtonsLayout.setVisibility(GONE);
            }
        } else {
            btnAction.setVisibility(INVISIBLE);
            mActionButtonsLayout.setVisibility(GONE);
        }

        // HELP screens replace close and action with a single cancel button labelled back, which
        // reports a CANCEL click.
        if (mScreenType == SyncTutorialScreen.TutorialScreenType.HELP) {
            mCloseBtn.setVisibility(GONE);
            btnAction.setVisibility(GONE);
            btnCancel = (Button) findViewById(R.id.cancel_button);
            btnCancel.setVisibility(VISIBLE);
            btnCancel.setText(R.string.back);
            btnCancel.setOnClickListener(view -> mTutorialClickListener.onTutorialButtonClick(
                    mScreenType, ButtonType.CANCEL, getNextButtonScreenAction(), mPosition));
        }

        // With an overlay, the tutorial image is layer 0 and the overlay is drawn on top as layer
        // 1.
        if (TutorialPageBuilder.getTutorialImagesOverlay(builder) != null) {
            Drawable[] layers = new Drawable[2];
            layers[0] = TutorialPageBuilder.getTutorialImage(builder);
            layers[1] = TutorialPageBuilder.getTutorialImagesOverlay(builder);
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            imgTutorialImage.setImageDrawable(layerDrawable);
        } else {

            // Without an overlay, the images in the margin list get 80dp side margins, set on the
            // existing params before the image is assigned.
            if (mDrawableWithMargins.contains(TutorialPageBuilder.getTutorialImageRes(builder))) {
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) imgTutorialImage.getLayoutParams();
                int margin = PixelUtility.dpToPixels(getResources(), 80);

                layoutParams.setMargins(margin, 0, margin, 0);
            }
            imgTutorialImage.setImageDrawable(TutorialPageBuilder.getTutorialImage(builder));
        }

        // Dots are set up only when the builder supplied them and the layout contains the dot
        // control.
        if (TutorialPageBuilder.getDots(builder) != null  && mProgressDots != null) {
                mProgressDots.initialize(TutorialPageBuilder.getDots(builder));
        }
    }

    /**
     * Creates a bare page: no layout is inflated and no builder values are read.
     */
    public LightBlueTutorialPage(Context context) {
        super(context);
    }

    public boolean getAlertMeterNotConnected() {
        return mAlertMeterNotConnected;
    }

    public SyncTutorialScreen.TutorialScreenType getTutorialScreenType() {
        return mScreenType;
    }

    /**
     * Replaces the builder that later refreshBackgroundSyncingSwitch calls read. Views that are
     * already set up are not rebuilt.
     */
    public void setBuilder(TutorialPageBuilder builder) {
        this.builder = builder;
    }
}
