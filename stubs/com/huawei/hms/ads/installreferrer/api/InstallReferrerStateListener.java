// Stand-in for the listener type of Huawei's install-referrer SDK (not served), which the Branch SDK names in
// its optional App Gallery referrer (StoreReferrerHuaweiAppGallery): a JVM verifies that class when the SDK
// reads its fields and needs the type, where Android's runtime does not. The SDK's client class stays absent,
// so Branch never fetches an App Gallery referrer.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
