// Stand-in for the Pendo in-app guides SDK (not served by Maven Central): setup reports its phases to
// the callback, and a session keeps the visitor and account it was started for. Nothing is sent.
package sdk.pendo.io;

import android.app.Application;

import java.util.Map;

public final class Pendo {

    public static class PendoInitParams {
        private String visitorId;
        private String accountId;
        private Map<String, Object> visitorData;
        private Map<String, Object> accountData;

        public String getVisitorId() { return visitorId; }
        public void setVisitorId(String visitorId) { this.visitorId = visitorId; }
        public String getAccountId() { return accountId; }
        public void setAccountId(String accountId) { this.accountId = accountId; }
        public Map<String, Object> getVisitorData() { return visitorData; }
        public void setVisitorData(Map<String, Object> visitorData) { this.visitorData = visitorData; }
        public Map<String, Object> getAccountData() { return accountData; }
        public void setAccountData(Map<String, Object> accountData) { this.accountData = accountData; }
    }

    private static PendoInitParams session;

    private Pendo() {}

    /**
     * Calls back at once and fails only on a null or empty key, ignoring application and options;
     * the Pendo SDK uses them to initialise and checks the key remotely.
     */
    public static void setup(Application application, String key, Object options, PendoPhasesCallbackInterface callback) {
        if (callback != null) callback.onInitStarted();
        if (callback != null) {
            if (key == null || key.isEmpty()) callback.onInitFailed(); else callback.onInitComplete();
        }
    }

    public static void startSession(String visitorId, String accountId, Map<String, Object> visitorData, Map<String, Object> accountData) {
        PendoInitParams params = new PendoInitParams();
        params.setVisitorId(visitorId);
        params.setAccountId(accountId);
        params.setVisitorData(visitorData);
        params.setAccountData(accountData);
        session = params;
    }
}
