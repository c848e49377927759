/*
 * Declares the app's link to a remote sharing service. It pushes local settings and runtime info,
 * reports connectivity, validates credentials, logs in, registers a transmitter and manages
 * followers. Remote operations declare checked web-service exceptions from the sibling package, so
 * callers must handle each named failure. Lifecycle hooks let the app signal foreground and
 * transmitter events. FaqItem holds the help entries that readFAQItems returns.
 */
package com.garvelin.dexcomlibrary.componentinterface.share;

import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.ContactAlreadyDeletedWSException;
import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.IntegrityCheckFailedWSException;
import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.SerialNumberAssignedToSomeoneElseWSException;
import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.ServerUnreachableWSException;
import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.ServiceUnavailableWSException;
import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.SubscriptionNotPausableStateWSException;
import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.SubscriptionNotPausedWSException;
import com.garvelin.dexcomlibrary.componentinterface.share.webservice_exceptions.UnknownWSException;
import com.garvelin.dexcomlibrary.model.Follower;
import com.garvelin.dexcomlibrary.model.GpllcProgramInfo;
import com.garvelin.dexcomlibrary.model.TransmitterId;

import java.util.List;
import java.util.UUID;

public interface ShareService {

    /**
     * This is the only save method that takes an argument; the other saves take none, so their
     * values have to come from the implementation's own state.
     */
    void saveAlertSettings(boolean buzz);

    void saveLowHighGlucoseThresholdValues();

    void saveGraphHeightSetting();

    void saveAlertSchedule();

    /**
     * Every field is a plain string, so callers format the transmitter id and version values
     * themselves.
     */
    void updateRuntimeInfo(String transmitterId, String appVersionCode, String appVersionName, String activeUserName, String firstActiveUserName, String licenseVersion, String userDefinedDeviceName);

    boolean isShareEnabled();

    boolean isUserLoggedIn();

    void storeGPLLCProgramInfo(GpllcProgramInfo gpllcProgramInfo);

    GpllcProgramInfo getGPLLCProgramInfo();

    void invalidateDeviceKey();

    /**
     * Returns a signature string over any request object; the includeRTC flag chooses whether RTC
     * is part of what gets signed.
     */
    String signRequest(Object requestObject, boolean includeRTC);

    /**
     * These three status queries return plain booleans and throw nothing, unlike the remote calls
     * further down.
     */
    boolean getInternetStatus();

    boolean getPhoneStatus();

    boolean getServerStatus();

    void onApplicationCameToForeground();

    void onTransmitterCommunicationEvent();

    /**
     * These two validations declare only UnknownWSException, not the reachability errors that the
     * other remote calls declare.
     */
    void validateAccessToken() throws UnknownWSException;

    void validatePatientId() throws UnknownWSException;

    void validatePublisherDeviceKey() throws ServerUnreachableWSException, ServiceUnavailableWSException, UnknownWSException;

    boolean hasActiveFollowers();

    void readPublisherAccount() throws ServerUnreachableWSException, ServiceUnavailableWSException, UnknownWSException;

    List<FaqItem> readFAQItems(String locale) throws ServerUnreachableWSException, ServiceUnavailableWSException, UnknownWSException;

    boolean doesFollowerExistByName(String followerName) throws ServerUnreachableWSException, ServiceUnavailableWSException, UnknownWSException;

    void addFollower(Follower follower) throws ServerUnreachableWSException, UnknownWSException, ServiceUnavailableWSException;

    void updateFollowerName(UUID id, String firstName, String lastName) throws ServerUnreachableWSException, UnknownWSException, ServiceUnavailableWSException;

    void updateFollowerTrendGraphPermission(UUID id, boolean allowTrendGraph) throws ServerUnreachableWSException, UnknownWSException, ServiceUnavailableWSException;

    /**
     * Pause, resume and remove are keyed by a subscription id, unlike the follower id the name and
     * permission updates take. Each of the three adds one state-specific exception.
     */
    void pauseFollower2(UUID subscriptionId) throws ServerUnreachableWSException, UnknownWSException, SubscriptionNotPausableStateWSException, ServiceUnavailableWSException;

    void resumeFollower2(UUID subscriptionId) throws SubscriptionNotPausedWSException, UnknownWSException, ServerUnreachableWSException, ServiceUnavailableWSException;

    void removeFollower2(UUID subscriptionId) throws ServerUnreachableWSException, UnknownWSException, ContactAlreadyDeletedWSException, ServiceUnavailableWSException;

    List<Follower> listFollowersFromServer() throws ServerUnreachableWSException, UnknownWSException, ServiceUnavailableWSException;

    /**
     * Declares no exceptions, unlike listFollowersFromServer.
     */
    List<Follower> listFollowers();

    /**
     * Login and transmitter registration are the only calls that declare
     * IntegrityCheckFailedWSException.
     */
    void login(String accountName) throws ServerUnreachableWSException, UnknownWSException, ServiceUnavailableWSException, IntegrityCheckFailedWSException;

    void registerTransmitterID(TransmitterId transmitterId) throws SerialNumberAssignedToSomeoneElseWSException, ServerUnreachableWSException, UnknownWSException, ServiceUnavailableWSException, IntegrityCheckFailedWSException;

    void setSharingEnabled(boolean shareEnabled) throws UnknownWSException, ServerUnreachableWSException, ServiceUnavailableWSException;

    /**
     * A help entry whose fields start as empty strings and have no setters. The getters return ""
     * unless something outside this class assigns the fields, and toString shows the title.
     */
    public final class FaqItem {

        private String Title = "";
        private String WebViewUrl = "";

        public String getTitle() {
            return Title;
        }

        public String toString() {
            return getTitle();
        }

        public String getWebViewUrl() {
            return WebViewUrl;
        }

    }

}
