package com.garvelin.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server addresses of the user's region ("urls" of the region lookup and of each country).
 */
public class RegionUrls implements Serializable {
    @SerializedName("apiBase")
    public String apiBase;
    @SerializedName("webApp")
    public String webApp;
    @SerializedName("omnipodMiddleware")
    public String omnipodMiddleware;
    @SerializedName("analyzer")
    public String analyzer;
}
