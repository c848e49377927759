package com.garvelin.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A provider group site the user is connected to (ProConnect), as the server sends it.
 */
public class ProviderGroupSite implements Serializable {
    @SerializedName("name")
    public String name;
    @SerializedName("authCode")
    public String authCode;
    @SerializedName("groupName")
    public String groupName;
    @SerializedName("hypoEnabled")
    public boolean hypoEnabled;
    @SerializedName("blindedExperience")
    public boolean blindedExperience;
    @SerializedName("subscriptionModel")
    public SubscriptionModel subscriptionModel;

    public static class SubscriptionModel implements Serializable {
        @SerializedName("features")
        public String[] features;
    }
}
