/*
 * Gson model for pro-connect replies that maps only providerGroupSite; the tasks treat a missing
 * value as failure.
 */
package com.garvelin.library.servertasks.proconnect;

import com.garvelin.data.models.ProviderGroupSite;
import com.google.gson.annotations.SerializedName;

public class ProConnectResponse {
    @SerializedName("providerGroupSite") public ProviderGroupSite providerGroupSite;
}
