/*
 * Holds a provider account's login details, site and group names, two flags and an auth token, and
 * is both Parcelable and Java Serializable. getDescription builds a one-line summary from the
 * email, site and group. The token sits in a protected field behind getAuthToken and setAuthToken.
 * GKProviderV1 is a separate Gson shape that carries just the code, site name and group name under
 * snake_case keys.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.util.Logging;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public class GKProvider extends EasyParcelable implements Serializable
{
    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -1111441330886281177L;
    private static final Logging logger = Logging.getLoggerForThisClass();

    public String email;
    public String password;
    public String garvelinCode;
    public String siteName;
    public String groupName;
    public boolean hypoEnabled;
    public boolean singaporeSite;
    public String authCode;

    protected String mAuthToken;

    /**
     * String.format renders any null field as the text "null".
     */
    public String getDescription() {
        return String.format("Email: %s Provider site: %s Provider group: %s", email, siteName, groupName);
    }

    public String getAuthToken() {
        return mAuthToken;
    }
    public void setAuthToken(Context context, String token) {
        this.mAuthToken = token;
    }

    /**
     * Class used for Gson serialization of the GKProvider object
     *
     */
    public static class GKProviderV1 {
        /**
         * JSON keys differ from the field names, so this shape reads and writes garvelin_code,
         * provider_site_name and provider_group_name.
         */
        @SerializedName("garvelin_code")
        public String garvelinCode;

        @SerializedName("provider_site_name")
        public String siteName;

        @SerializedName("provider_group_name")
        public String groupName;
    }

    public static final Parcelable.Creator<GKProvider> CREATOR = Parcelables.getCreator(GKProvider.class);
}
