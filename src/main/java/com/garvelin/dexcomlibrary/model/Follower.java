/*
 * Holds a follower record: contact and subscription UUIDs, a name, an email, a state, a trend
 * permission flag, and settings for high, low, urgent-low and no-data alerts. Each field is mapped
 * to a database column, with the contact ID as primary key. The constructor is private, so records
 * come from Builder, which fills one instance through package-level static setters and hands it
 * over in build. Outside the package, only getters are exposed.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.FollowerState;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.UUID;

public class Follower implements Serializable {

    /**
     * Primary key of the stored record; stays null if the Builder never sets it.
     */
    @DatabasePrimaryKey
    @DatabaseColumn("contact_id")
    private UUID m_contactID;

    @DatabaseColumn("email")
    private String m_email;

    @DatabaseColumn("has_trend_permission")
    private boolean m_hasTrendPermission;

    /**
     * The delays and thresholds are plain ints stored exactly as passed in, with no range check.
     */
    @DatabaseColumn("high_delay")
    private int m_highDelay;

    @DatabaseColumn("high_enabled")
    private boolean m_highEnabled;

    @DatabaseColumn("high_threshold")
    private int m_highThreshold;

    @DatabaseColumn("low_delay")
    private int m_lowDelay;

    @DatabaseColumn("low_enabled")
    private boolean m_lowEnabled;

    @DatabaseColumn("low_threshold")
    private int m_lowThreshold;

    @DatabaseColumn("name")
    private String m_name;

    @DatabaseColumn("nodata_delay")
    private int m_noDataDelay;

    @DatabaseColumn("nodata_enabled")
    private boolean m_noDataEnabled;

    /**
     * Null unless setState is called on the Builder.
     */
    @DatabaseColumn("state")
    private FollowerState m_state;

    /**
     * A second UUID column, separate from the contact ID key; null if never set.
     */
    @DatabaseColumn("subscription_id")
    private UUID m_subscriptionID;

    /**
     * Urgent-low has an enabled flag and a threshold but, unlike high, low and no-data, no delay
     * column.
     */
    @DatabaseColumn("urgentlow_enabled")
    private boolean m_urgentLowEnabled;

    @DatabaseColumn("urgentlow_threshold")
    private int m_urgentLowThreshold;


    // Static setters used by the Builder to populate the private fields
    static void setContactID2(Follower follower, UUID contactID) { follower.m_contactID = contactID; }
    static void setEmail2(Follower follower, String email) { follower.m_email = email; }
    static void setHasTrendPermission2(Follower follower, boolean hasTrendPermission) { follower.m_hasTrendPermission = hasTrendPermission; }
    static void setHighDelay2(Follower follower, int highDelay) { follower.m_highDelay = highDelay; }
    static void setHighEnabled2(Follower follower, boolean highEnabled) { follower.m_highEnabled = highEnabled; }
    static void setHighThreshold2(Follower follower, int highThreshold) { follower.m_highThreshold = highThreshold; }
    static void setLowDelay2(Follower follower, int lowDelay) { follower.m_lowDelay = lowDelay; }
    static void setLowEnabled2(Follower follower, boolean lowEnabled) { follower.m_lowEnabled = lowEnabled; }
    static void setLowThreshold2(Follower follower, int lowThreshold) { follower.m_lowThreshold = lowThreshold; }
    static void setName2(Follower follower, String name) { follower.m_name = name; }
    static void setNoDataDelay2(Follower follower, int noDataDelay) { follower.m_noDataDelay = noDataDelay; }
    static void setNoDataEnabled2(Follower follower, boolean noDataEnabled) { follower.m_noDataEnabled = noDataEnabled; }
    static void setState2(Follower follower, FollowerState state) { follower.m_state = state; }
    static void setSubscriptionID2(Follower follower, UUID subscriptionID) { follower.m_subscriptionID = subscriptionID; }
    static void setUrgentLowEnabled2(Follower follower, boolean urgentLowEnabled) { follower.m_urgentLowEnabled = urgentLowEnabled; }
    static void setUrgentLowThreshold2(Follower follower, int urgentLowThreshold) { follower.m_urgentLowThreshold = urgentLowThreshold; }

    /**
     * Serializes all fields with Gson as pretty-printed JSON, using the field names as declared.
     */
    @Override
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    /**
     * One Builder makes one Follower. Its setters return void, so they can't be chained, and any
     * field left unset keeps its Java default (false, 0 or null).
     */
    public static class Builder {

        /**
         * Created together with the Builder, so every setter writes straight into the object that
         * build will return.
         */
        private Follower follower = new Follower();

        public void setContactID(UUID contactID) {
            setContactID2(follower, contactID);
        }

        public void setEmail(String email) {
            setEmail2(follower, email);
        }

        public void setHasTrendPermission(boolean hasTrendPermission) {
            setHasTrendPermission2(follower, hasTrendPermission);
        }

        public void setHighDelay(int highDelay) {
            setHighDelay2(follower, highDelay);
        }

        public void setHighEnabled(boolean highEnabled) {
            setHighEnabled2(follower, highEnabled);
        }

        public void setHighThreshold(int highThreshold) {
            setHighThreshold2(follower, highThreshold);
        }

        public void setLowDelay(int lowDelay) {
            setLowDelay2(follower, lowDelay);
        }

        public void setLowEnabled(boolean lowEnabled) {
            setLowEnabled2(follower, lowEnabled);
        }

        public void setLowThreshold(int lowThreshold) {
            setLowThreshold2(follower, lowThreshold);
        }

        public void setName(String name) {
            setName2(follower, name);
        }

        public void setNoDataDelay(int noDataDelay) {
            setNoDataDelay2(follower, noDataDelay);
        }

        public void setNoDataEnabled(boolean noDataEnabled) {
            setNoDataEnabled2(follower, noDataEnabled);
        }

        public void setState(FollowerState state) {
            setState2(follower, state);
        }

        public void setSubscriptionID(UUID subscriptionID) {
            setSubscriptionID2(follower, subscriptionID);
        }

        public void setUrgentLowEnabled(boolean urgentLowEnabled) {
            setUrgentLowEnabled2(follower, urgentLowEnabled);
        }

        public void setUrgentLowThreshold(int urgentLowThreshold) {
            setUrgentLowThreshold2(follower, urgentLowThreshold);
        }

        /**
         * Hands over the instance and drops the Builder's reference, so the returned Follower is
         * no longer changed through this Builder. After that, a second build returns null, and any
         * setter throws NullPointerException when its static setter touches the null follower.
         */
        public Follower build() {
            Follower tempFollower = follower;
            follower = null;
            return tempFollower;
        }

    }

    /**
     * Private, so callers get a Follower through Builder.
     */
    private Follower() {}

    public UUID getContactID() {
        return m_contactID;
    }

    public String getEmail() {
        return m_email;
    }

    public int getHighDelay() {
        return m_highDelay;
    }

    public int getHighThreshold() {
        return m_highThreshold;
    }

    public int getLowDelay() {
        return m_lowDelay;
    }

    public int getLowThreshold() {
        return m_lowThreshold;
    }

    public String getName() {
        return m_name;
    }

    public int getNoDataDelay() {
        return m_noDataDelay;
    }

    public FollowerState getState() {
        return m_state;
    }

    public UUID getSubscriptionID() {
        return m_subscriptionID;
    }

    public int getUrgentLowThreshold() {
        return m_urgentLowThreshold;
    }

    /**
     * hasTrendPermission and the is-getters report the boolean columns; an unset flag reads false.
     */
    public boolean hasTrendPermission() {
        return m_hasTrendPermission;
    }

    public boolean isHighEnabled() {
        return m_highEnabled;
    }

    public boolean isLowEnabled() {
        return m_lowEnabled;
    }

    public boolean isNoDataEnabled() {
        return m_noDataEnabled;
    }

    public boolean isUrgentLowEnabled() {
        return m_urgentLowEnabled;
    }

}
