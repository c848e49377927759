/*
 * Plain holder for a message result: the message text, a culture, display limits and two URLs,
 * each mapped to a database column. It has the implicit public constructor and a getter and setter
 * per field. A result therefore starts empty and is filled by setters, with unset strings null and
 * counts 0.
 */
package com.garvelin.dexcomlibrary.model;

/**
 * Represents the result of a getMessage call: a message to display to the user,
 * how often to display it, and links for more information and for upgrading the application.
 */
public class GetMessageResult {

    /**
     * The app upgrade URL serves as primary key, so two stored results with the same upgrade URL
     * share a key.
     */
    @DatabaseColumn("app_upgrade_url")
    @DatabasePrimaryKey
    private String AppUpgradeURL;

    @DatabaseColumn("culture")
    private String Culture;

    @DatabaseColumn("max_message_displays")
    private int MaxMessageDisplays;

    @DatabaseColumn("message")
    private String Message;

    @DatabaseColumn("message_display_frequency")
    private int MessageDisplayFrequency;

    @DatabaseColumn("more_info_url")
    private String MoreInfoURL;

    public String getAppUpgradeURL() { return AppUpgradeURL; }

    public String getCulture() { return Culture; }

    public int getMaxMessageDisplays() { return MaxMessageDisplays; }

    public String getMessage() { return Message; }


    public int getMessageDisplayFrequency() { return MessageDisplayFrequency; }

    public String getMoreInfoURL() { return MoreInfoURL; }

    public void setAppUpgradeURL(String appUpgradeURL) { this.AppUpgradeURL = appUpgradeURL; }

    public void setCulture(String culture) { this.Culture = culture; }

    public void setMaxMessageDisplays(int maxMessageDisplays) {
        this.MaxMessageDisplays = maxMessageDisplays;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    public void setMessageDisplayFrequency(int messageDisplayFrequency) {
        this.MessageDisplayFrequency = messageDisplayFrequency;
    }

    public void setMoreInfoURL(String moreInfoURL) {
        this.MoreInfoURL = moreInfoURL;
    }
}
