/*
 * Declares a sink for analytics calls. Each call reports one kind of app usage or outcome as plain
 * numbers, strings or the library's enums. Implementations decide where that data goes.
 */
package com.garvelin.dexcomlibrary.componentinterface.logging;

import com.garvelin.dexcomlibrary.model.UserAlertProperties;
import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.TrendArrow;

import java.util.List;

public interface BusinessAnalytics {

    void logApplicationInstalled();

    void logEventAdded();

    void logNumberOfFollowersChanged(int numberOfFollowers);

    void logNotificationSent(AlertKind alertKind);

    void logAlertSettingsChanged(UserAlertProperties userAlertProperties);

    void logFAQViewed(String faqTitle);

    void logCalledTechSupport();

    void logEmailedTechSupport();

    /**
     * These three duration methods take a long, but the unit is not set by the signature; only
     * logSignalLossDuration names seconds.
     */
    void logSetupWizardDuration(long duration);

    void logManualTransmitterEntryDuration(long duration);

    void logBarcodeScanningDuration(long duration);

    void logLoginStatus(LoginStatus status);

    /**
     * Reports carbs together with a glucose value and a TrendArrow in one call.
     */
    void logCarbsEvent(int carbs, int glucose, TrendArrow trend);

    void logCalibration(int secondsSinceLast, int numberOfCalibrations);

    void logSignalLossDuration(long seconds);

    void logShareBackfill(int hours);

    /**
     * Takes the alert type as a free string rather than AlertKind, plus a minute count and a list
     * of integer readings.
     */
    void logGlucoseLevelChangesAfterAnAlert(String alertType, int minutes, List<Integer> readings);

    /**
     * The outcomes passed to logLoginStatus.
     */
    enum LoginStatus {SUCCESS, FITBIT_NOT_INSTALLED, TOKEN_ERROR, SERVER_ERROR}

}
