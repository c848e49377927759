/*
 * Declares typed read and write access to named application values: user profile fields,
 * notification and wizard flags, OAuth tokens with their expiry times, service URLs, program and
 * participant data, app-compatibility check values and graph settings. Apart from
 * getInstallationID, which has no setter, values come as setter and getter pairs, and a caller
 * writes a value through one method and reads it back through its partner. Partners are matched by
 * name, not by position: a few sit apart from each other or take a different type than their
 * getter returns. Three shared default constants close the interface.
 */
package com.garvelin.dexcomlibrary.componentinterface.dal;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TimeSpan;

import java.util.UUID;

public interface KeyValueAccessor {
    String getUsername();
    void setUsername(String username);

    String getUserDisplayName();
    void setUserDisplayName(String username);

    byte[] getUserAvatar();
    void setUserAvatar(byte[] avatar);

    String getUserEmail();
    void setUserEmail(String username);

    void setPersistentNotification(boolean value);
    boolean getPersistentNotification();

    void setActionableNotificationsEnabled(boolean value);
    boolean areActionableNotificationsEnabled();

    /**
     * Its setter, setIsInBackground, is declared much further down rather than beside this getter.
     */
    boolean isInBackground();

    void setNumberOfFollowers(int numberOfFollowers);
    int getNumberOfFollowers();


    void setEgvUnits(String units);
    String getEgvUnits();

    String getShareSafetyStatementUrl();
    void setShareSafetyStatementUrl(String safetyStatementUrl);

    String getSafetyStatementUrl();
    void setSafetyStatementUrl(String safetyStatementUrl);

    boolean isCalibrationEnabled();
    void setCalibrationEnabled(boolean value);

    void setUserSkippedSensorCodeEntry(boolean value);
    boolean getUserSkippedSensorCodeEntry();

    void setFlurryOutOfRange(long value);
    long getFlurryOutOfRange();

    void setFlurryShareBackfill(int value);
    int getFlurryShareBackfill();

    /**
     * Indexed by an int, so each index holds its own value: a value written with
     * setFlurryAlertEGV(2, v) is read back with getFlurryAlertEGV(2). The valid range of the index
     * is not declared by these signatures.
     */
    void setFlurryAlertEGV(int index, int value);
    int getFlurryAlertEGV(int index);

    void setFlurryAlertType(String value);
    String getFlurryAlertType();

    void setFlurryAlertStartTime(long value);
    long getFlurryAlertStartTime();

    void setRelaunchTime(long value);

    long getRelaunchTime();

    void setInitialCgmStartUpPeriod(boolean value);
    boolean isInitialCgmStartUpPeriod();

    boolean isInitialAppLaunch();
    void setInitialAppLaunch(boolean value);

    String lastKnownAppVersion();
    void setLastKnownAppVersion(String version);

    boolean isFirstCalibration();
    void setFirstCalibration(boolean value);

    boolean hasSelectedNeverAskAgainLocation();
    void setHasSelectedNeverAskAgainLocation(boolean value);

    void setSHealthConnectionFailureStatus(int value);
    int getSHealthConnectionFailureStatus();

    void setHealthAppsConnectionStatus(int value);
    int getHealthAppsConnectionStatus();

    long getEgvBackFillStartTime();
    void setEgvBackFillStartTime(long value);

    void setLastSHealthEGVTimeStamp(long timeStamp);

    long getLastSHealthEGVTimeStamp();

    void setLastShareEGVTimeStamp(long timeStamp);

    long getLastShareEGVTimeStamp();

    void setTransmitterBatteryLogTimeStamp(long timeStamp);

    long getTransmitterBatteryLogTimeStamp();

    void setUserConfirmedFirstSensorEntry(boolean value);
    boolean hasUserConfirmedFirstSensorEntry();

    void setNamedValueNeedsUpload(boolean value);
    boolean getNamedValueNeedsUpload();

    void setLastRTServerShareTime(long value);
    long getLastRTServerShareTime();

    void setRefreshTokenExpired(boolean value);
    boolean hasRefreshTokenExpired();

    boolean shouldShowGeminiSetupWizard();
    void setShowGeminiSetupWizard(boolean value);

    String getPendingRealtimeEvents();
    void setPendingRealtimeEvents(String events);

    /**
     * Held as a TimeSpan object rather than a raw long, unlike other durations in this interface
     * such as the sensor warmup duration below.
     */
    TimeSpan getLastReportedRemainingTimeForTransmitter();
    void setLastReportedRemainingTimeForTransmitter(TimeSpan timeSpan);

    void setSensorWarmupDuration(long warmupDuration);
    long getSensorWarmupDuration();

    void setIsAppInAutoCal(boolean value);
    boolean isAppInAutoCal();

    boolean shouldShowWarmupCompleteAlert();

    void setShouldShowWarmupCompleteAlert(boolean value);

    void setLoginProcessDone(boolean value);

    boolean isLoginProcessDone();

    void setShuttingDownBoolean(boolean value);

    boolean getShuttingDownBoolean();

    /**
     * The simplicity thresholds are plain ints, the same type as DEFAULT_LOW_GLUCOSE and
     * DEFAULT_HIGH_GLUCOSE at the end of the interface.
     */
    void setSimplicityHighGlucoseThreshold(int value);
    int getSimplicityHighGlucoseThreshold();

    void setSimplicityLowGlucoseThreshold(int value);
    int getSimplicityLowGlucoseThreshold();

    boolean hasTrialStarted();

    void setTrialStarted(boolean value);

    /**
     * Uses a boxed Long, so unlike the primitive long getters here it can return null as well as a
     * number. Unboxing the result into a long without a null check would throw
     * NullPointerException when it is null.
     */
    Long getUrgentLowSoonStartTime();

    void setUrgentLowSoonStartTime(Long value);

    /**
     * One holding-period start time is shared between the urgent-low-soon and user-low cases. It
     * is passed as a SystemTime rather than a long.
     */
    SystemTime getStartOfHoldingPeriodForUrgentLowSoonAndUserLow();

    void setStartOfHoldingPeriodForUrgentLowSoonAndUserLow(SystemTime startOfHoldingPeriod);

    String getFitbitEncodedId();

    void setFitbitEncodedId(String fitbitEncodedId);

    String getFitbitAesKey();

    void setFitbitAesKey(String fitbitAesKey);

    boolean isTesting();

    void setIsTesting(boolean isTesting);

    boolean hasAcceptedLegalAgreements();
    void setHasAcceptedLegalAgreements(boolean accepted);

    boolean isNewUser();
    void setNewUser(boolean isNewUser);

    boolean hasCompletedInitialSetupWizard();
    void setCompletedInitialSetupWizard(boolean value);

    /**
     * The ID token, authorization code, access token, refresh token and the two expiry times each
     * have their own setter. A caller storing a new token pair must therefore also set the
     * matching expiry times itself, because nothing in these signatures ties them together.
     */
    String getIdToken();
    void setIdToken(String idToken);

    String getCode();
    void setCode(String code);
    String getAccessToken();
    void setAccessToken(String accessToken);
    long getAccessTokenExpiryTime();
    void setAccessTokenExpiryTime(long accessTokenExpiryTime);

    long getRefreshTokenExpiryTime();
    void setRefreshTokenExpiryTime(long refreshTokenExpiryTime);

    String getRefreshToken();
    void setRefreshToken(String refreshToken);

    boolean isUserInBlindedMode();
    void setUserInBlindedMode(boolean userInBlindedMode);

    /**
     * This getter has no get prefix and pairs with setSetupWizardTimeSpent. Likewise,
     * manualSNTimeSpent below pairs with setSetupManualSNTimeSpent.
     */
    int setupWizardTimeSpent();

    void setSetupWizardTimeSpent(int time);

    int manualSNTimeSpent();

    void setSetupManualSNTimeSpent(int time);

    void setSoftwareNumber(String softwareNumber);
    String getSoftwareNumber();

    /**
     * The public modifier on this and other methods is implicit for interface members in Java, so
     * these declarations behave the same as the unmarked ones.
     */
    public void setCompletedSensorCodeEntry(boolean completedSensorCodeEntry);
    public boolean hasCompletedSensorCodeEntry();

    public void setCompletedShareTutorial(boolean completedShareTutorial);
    public boolean hasCompletedShareTutorial();

    /**
     * The device key and its timeout are separate values, a SystemTime and a UUID, and each is set
     * independently of the other.
     */
    SystemTime getWsDeviceKeyTimeout();

    void setWsDeviceKeyTimeout(SystemTime wsDeviceKeyTimeout);

    UUID getWsDeviceKey();

    void setWsDeviceKey(UUID wsDeviceKey);

    boolean localizationEnabled();

    void setLocalizationEnabled(boolean value);

    boolean hasOverviewVideoBeenSeen();

    void setHasOverviewVideoBeenSeen(boolean value);

    boolean hasSensorInsertionVideoBeenSeen();

    void setHasSensorInsertionVideoBeenSeen(boolean value);


    boolean hasLandscapeBeenSeen();


    void setHasLandscapeBeenSeen(boolean value);

    String getAppCompatibilityMessage();


    void setAppCompatibilityMessage(String value);

    String getAppCompatibilityMoreInfoURL();


    void setAppCompatibilityMoreInfoURL(String value);

    String getAppCompatibilityAppUpgradeURL();


    void setAppCompatibilityAppUpgradeURL(String value);

    String getAppCompatibilityValidity();


    void setAppCompatibilityValidity(String value);

    int getAppCompatibilityCount();


    void setAppCompatibilityCount(int value);

    /**
     * The frequency is read as a long but written through setAppCompatibilityFrequency(int), so
     * values outside the int range cannot be stored through this interface. The next-check
     * frequency below uses long on both sides.
     */
    long getAppCompatibilityFrequency();


    void setAppCompatibilityFrequency(int value);

    long getNextAppCompatibilityCheck();


    void setNextAppCompatibilityCheck(long value);

    long getNextAppCompatibilityFrequency();


    void setNextAppCompatibilityFrequency(long value);

    String getPreviousAppCompatCompare();


    void setPreviousAppCompatCompare(String value);

    void setLegalAgreementsNeedImplicitAccepting(boolean needsImplicitAccepting);

    boolean doLegalAgreementsNeedImplicitAccepting();


    void setIsInBackground(boolean isInBackground);

    boolean getDialogDisplayed();

    void setDialogDisplayed(boolean dialogDisplayed);

    void setFaqUrl(String faqUrl);

    String getFaqUrl();

    void setPrivacyPolicyUrl(String privacyPolicyUrl);

    String getPrivacyPolicyUrl();

    void setTermsOfUseUrl(String termsOfUseUrl);

    String getTermsOfUseUrl();

    void setUserGuideUrl(String userGuideUrl);

    String getUserGuideUrl();

    public void setTransmitterAttachmentVideoUrl(String transmitterAttachmentVideoUrl);

    public String getTransmitterAttachmentVideoUrl();

    public void setSensorInsertionVideoUrl(String sensorInsertionVideoUrl);

    public String getSensorInsertionVideoUrl();

    public void setNonAdjunctiveVideoUrl(String nonAdjunctiveVideoUrl);

    public String getNonAdjunctiveVideoUrl();

    public void setVideoUrl(String videoUrl);

    public String getVideoUrl();

    void setHasTreatmentDecisionVideoBeenSeen(boolean value);
    boolean hasTreatmentDecisionVideoBeenSeen();

    String getAndroidCompatibilityUrl();
    void setAndroidCompatibilityUrl(String androidCompatibilityUrl);

    void setBulkDataUploadUrl(String bulkDataUploadUrl);

    String getBulkDataUploadUrl();

    String getProgramName();
    void setProgramName(String programName);

    /**
     * The OAuth client ID and publisher ID are typed as UUIDs, while the OAuth URL and the other
     * service addresses are plain Strings.
     */
    void setOAuthClientID(UUID oauthClientID);
    UUID getOAuthClientID();

    void setPublisherID(UUID publisherID);
    UUID getPublisherID();

    void setOAuthUrl(String oAuthUrl);
    String getOAuthUrl();

    void setAppCompatUrl(String appCompatUrl);
    String getAppCompatUrl();

    void setTrendHours(int value);
    int getTrendHours();

    void setChatEnabled(boolean value);

    boolean isChatEnabled();

    String getChatSessionToken();

    void setChatSessionToken(String value);

    /**
     * The expiration is written as a raw long but read back as a SystemTime, so an implementation
     * has to convert between the two.
     */
    SystemTime getChatTokenExpiration();

    void setChatTokenExpiration(long value);

    public boolean getShareEnabled();

    public void setShareEnabled(boolean value);

    void setShareUrl(String url);

    String getShareUrl();

    String getRedirectUri();

    void setRedirectUri(String redirectUri);

    String getParticipantId();

    void setParticipantId(String participantId);

    String getCohortId();

    void setCohortId(String cohortId);

    String getCountryCode();

    void setCountryCode(String countryCode);

    /**
     * These start and end dates are read as SystemTime but set from long values, the same pattern
     * as the chat token expiration.
     */
    SystemTime getCgmProgramStartDate();

    SystemTime getCgmProgramEndDate();

    void setCgmProgramStartDate(long startDate);

    void setCgmProgramEndDate(long endDate);

    SystemTime getParticipantStartDate();

    SystemTime getParticipantEndDate();

    void setParticipantStartDate(long startDate);

    void setParticipantEndDate(long endDate);

    String getProgramId();

    void setProgramId(String programId);

    String getParticipantType();

    void setParticipantType(String participantType);

    String getCodeChallenge();

    void setCodeChallenge(String codeChallenge);

    String getLegalServicesUrl();

    void setLegalServicesUrl(String legalServicesUrl);

    String getLegalWebviewUrl();

    void setLegalWebviewUrl(String legalWebviewUrl);

    String getCohortType();

    void setCohortType(String cohortType);

    String getLastRegisteredTransmitterId();

    void setLastRegisteredTransmitterId(String transmitterId);

    String getShippedTransmitterId();

    void setShippedTransmitterId(String shippedTransmitterId);

    boolean hasShownOptionalCalibrationsDialog();
    void setHasShownOptionalCalibrationsDialog(boolean hasShown);

    /**
     * The installation ID has no setter here, so callers of this interface can only read it.
     */
    UUID getInstallationID();

    int getGraphHeight();
    void setGraphHeight(int graphHeight);

    /**
     * Interface fields are implicitly public, static and final in Java, so these defaults are
     * constants shared by all implementations and callers without needing an instance. The low
     * default of 80 sits below the high default of 180.
     */
    int DEFAULT_HEIGHT = 300;
    int DEFAULT_LOW_GLUCOSE = 80;
    int DEFAULT_HIGH_GLUCOSE = 180;
}
