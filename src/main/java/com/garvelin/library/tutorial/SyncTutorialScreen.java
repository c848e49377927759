/*
 * Holds the serializable description of one tutorial screen: its screen type, a title and body
 * given either as resource ids or as literal strings, an image and overlay id, a button label id,
 * progress dots and position, a device type, button actions and an alert flag. Every constructor
 * chains into the six-argument one, which sets the core fields, forces the alert flag on for END
 * screens and installs a default TutorialScreenActions. Longer constructors then add dots, device
 * type, overlay or replacement actions. Dots, overlay, device type, actions and the literal
 * strings have no setters, so they are fixed once built.
 */
package com.garvelin.library.tutorial;

import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.syncdevicetypes.SyncDeviceType;

import java.io.Serializable;

public class SyncTutorialScreen implements Serializable
{
    /**
     * Fixed serialization version; changing it makes instances serialized with the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 0L;

    public boolean getAlertMeterNotConnected()
    {
        return alertMeterNotConnected;
    }

    public int getButtonStringId()
    {
        return mButtonStringId;
    }

    public int getImageId()
    {
        return mImageId;
    }

    /**
     * Stays 0 unless the screen was built through a constructor that takes overlayImageId.
     */
    public int getOverlayImageId()
    {
        return mImageOverlayId;
    }

    /**
     * Null unless the screen was built through a constructor that takes dots.
     */
    public LightBlueDotControl.Dots getProgressDots()
    {
        return mProgressDots;
    }

    /**
     * No constructor sets the position, so it is 0 until setProgressPosition is called.
     */
    public int getProgressPosition()
    {
        return mPosition;
    }

    /**
     * Non-null after any constructor unless a caller passes null to one of the constructors that
     * take screenActions.
     */
    public TutorialScreenActions getScreenActions()
    {
        return mScreenActions;
    }

    public TutorialScreenType getScreenType()
    {
        return mScreenType;
    }

    public SyncDeviceType getSyncDeviceType()
    {
        return mSyncDeviceType;
    }

    /**
     * Only the String constructor fills textString and titleString, and it passes 0 for both ids;
     * every other constructor leaves the strings null.
     */
    public String getTextString()
    {
        return textString;
    }

    public int getTextStringId()
    {
        return mTextStringId;
    }

    public String getTitleString()
    {
        return titleString;
    }

    public int getTitleStringId()
    {
        return mTitleStringId;
    }

    /**
     * Writes the value directly and does not reapply the END rule, so an END screen can be set
     * back to false here.
     */
    public void setAlertMeterNotConnected(boolean alertMeterNotConnected)
    {
        this.alertMeterNotConnected = alertMeterNotConnected;
    }

    public void setButtonStringId(int buttonStringId)
    {
        mButtonStringId = buttonStringId;
    }

    public void setImageId(int imageId)
    {
        mImageId = imageId;
    }

    public void setProgressPosition(int position)
    {
        mPosition = position;
    }

    /**
     * Changing the type to END afterwards does not turn alertMeterNotConnected on; only the
     * constructors apply that rule.
     */
    public void setScreenType(TutorialScreenType screenType)
    {
        mScreenType = screenType;
    }

    public void setTextStringId(int textStringId)
    {
        mTextStringId = textStringId;
    }

    public void setTitleStringId(int titleStringId)
    {
        mTitleStringId = titleStringId;
    }

    /**
     * Image-only screen: title, text and button ids are 0, and the alert flag is false unless
     * screenType is END.
     */
    public SyncTutorialScreen(TutorialScreenType screenType, int imageId)
    {
        this(screenType, 0, 0, imageId, 0, false);
    }


    /**
     * Core constructor that every other constructor reaches; for example, (END, t, x, i, b, false)
     * still yields alertMeterNotConnected true. The default actions set all three buttons to NONE.
     */
    public SyncTutorialScreen(TutorialScreenType screenType, int titleStringId, int textStringId, int imageId, int buttonStringId, boolean alertMeterNotConnected)
    {
        mScreenType = screenType;
        mTitleStringId = titleStringId;
        mTextStringId = textStringId;
        mImageId = imageId;
        mButtonStringId = buttonStringId;
        this.alertMeterNotConnected = alertMeterNotConnected;
        if (screenType == TutorialScreenType.END)
        {
            this.alertMeterNotConnected = true;
        }
        mScreenActions = new TutorialScreenActions();
    }

    public SyncTutorialScreen(TutorialScreenType screenType, int titleStringId, int textStringId, int imageId, int buttonStringId, boolean alertMeterNotConnected, SyncDeviceType syncDeviceType)
    {
        this(screenType, titleStringId, textStringId, imageId, buttonStringId, alertMeterNotConnected);
        // Device type is assigned after chaining because the six-argument constructor leaves it
        // null.
        mSyncDeviceType = syncDeviceType;
    }
    public SyncTutorialScreen(TutorialScreenType screenType, int titleStringId, int textStringId, int imageId, int buttonStringId)
    {
        this(screenType, titleStringId, textStringId, imageId, buttonStringId, false);
    }

    public SyncTutorialScreen(TutorialScreenType screenType, int titleStringId, int textStringId, int imageId, int buttonStringId, SyncDeviceType syncDeviceType)
    {
        this(screenType, titleStringId, textStringId, imageId, buttonStringId, false);
        mSyncDeviceType = syncDeviceType;
    }

    /**
     * Alert flag is false here unless screenType is END, because the chained constructor applies
     * that rule.
     */
    public SyncTutorialScreen(TutorialScreenType screenType, LightBlueDotControl.Dots dots, int titleStringId, int textStringId, int imageId, int overlayImageId, int buttonStringId, SyncDeviceType deviceType)
    {
        this(screenType, titleStringId, textStringId, imageId, buttonStringId, false);
        mProgressDots = dots;
        mSyncDeviceType = deviceType;
        mImageOverlayId = overlayImageId;
    }

    //Constructor for a Tutorial screen that should work differently from the normal flow.
    public SyncTutorialScreen(TutorialScreenType screenType, TutorialScreenActions screenActions, LightBlueDotControl.Dots dots, int titleStringId, int textStringId, int imageId, int overlayImageId, int buttonStringId, SyncDeviceType deviceType)
    {
        this(screenType, dots, titleStringId, textStringId, imageId, overlayImageId, buttonStringId, deviceType);
        // Replaces the all-NONE default actions that the chained constructor installed.
        mScreenActions = screenActions;
    }

    public SyncTutorialScreen(TutorialScreenType screenType, TutorialScreenActions screenActions, LightBlueDotControl.Dots dots, String titleString, String textString, int imageId, int overlayImageId, int buttonStringId, SyncDeviceType deviceType)
    {
        // Zero ids are passed so that callers can tell this screen carries literal strings instead
        // of resource ids.
        this(screenType, dots, 0, 0, imageId, overlayImageId, buttonStringId, deviceType);
        this.titleString = titleString;
        this.textString = textString;
        mScreenActions = screenActions;
    }

    public SyncTutorialScreen(TutorialScreenType screenType, LightBlueDotControl.Dots dots, int titleStringId, int textStringId, int imageId, int overlayImageId, int buttonStringId, boolean alertMeterNotConnected, SyncDeviceType deviceType)
    {
        this(screenType, dots, titleStringId, textStringId, imageId, overlayImageId, buttonStringId, deviceType);
        // Overwrites the value set during chaining, so the END check below must run again; without
        // it an END screen built with false would keep false.
        this.alertMeterNotConnected = alertMeterNotConnected;
        if (screenType == TutorialScreenType.END)
        {
            this.alertMeterNotConnected = true;
        }
    }

    //Type of screen - specifies which functions must be performed rather than just supplying the text and image.
    public enum TutorialScreenType
    {
        BEGIN,
        CUSTOM,
        CUSTOM_VERIO,
        END,
        END_NO_SYNC,
        END_SUBTEXT,
        METER_SEARCH,
        OMNIPOD_CONSENT,
        SET_TIME,
        START_PAIRING,
        SCAN_SUCCESS,
        SCAN_ERROR,
        START_SYNC,
        SYNC_ERROR,
        AUTO_SEND,
        NOT_READY,

        BACKGROUND_SYNC,
        BACKGROUND_SYNC_END,

        SERIAL_ENTER,
        SERIAL_CONFIRMATION,
        EXPLANATION,
        HELP,

        DIALOQ_INSULIN_SELECTION,
        DIALOQ_ERROR_WRONG_ID,
        DIALOQ_ERROR_MEDICINE,
        DIALOQ_ERROR_NNDEM_COMM,
        DIALOQ_SUCCESS_WITH_ID,
        PRIME_DETECTION,
        SOLOSMART_INSULIN_SELECTION,
        CLOCK_VIEW,
        SOLOSMART_PAIRED,
        SOLOSMART_REMOVE_PAIRING,

        CAMAPS_SCREEN;
    }

    /**
     * Literal title used instead of mTitleStringId; it is null on screens built from resource ids.
     */
    private String titleString;
    private int mTitleStringId;
    private String textString;
    private int mTextStringId;
    private int mImageId;
    private int mImageOverlayId;
    private int mButtonStringId;
    private int mPosition;
    private TutorialScreenType mScreenType;
    private LightBlueDotControl.Dots mProgressDots;
    private TutorialScreenActions mScreenActions;
    private SyncDeviceType mSyncDeviceType;
    /**
     * Forced to true at construction for END screens; otherwise it is taken from the constructor
     * argument and defaults to false.
     */
    private boolean alertMeterNotConnected;

}
