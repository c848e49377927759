/*
 * Stores one consent decision as an ORMLite row in the consents table and converts it to and from
 * its Gson form. The nested GKConsentGson carries the same three fields under JSON keys equal to
 * the column names. The constructor and getGsonFields copy those fields both ways after the base
 * fields are handled by GKObject. Parcel and copy support come from the EasyParcel and EasyCopy
 * annotations, with CREATOR taken from Parcelables.
 */
package com.garvelin.data.gkmodels.consents;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * A choice the user made on one agreement. agreementType holds the AgreementType's json name and
 * timestamp an ISO 8601 GMT string; the newest record of a type is the one that counts.
 */
@DatabaseTable(tableName = GKConsent.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKConsent extends GKObject {

    public static final String TABLE_NAME = "consents";
    /**
     * These names serve as both the ORMLite column names and the SerializedName keys of
     * GKConsentGson. Renaming one changes the stored column and the JSON key together.
     */
    public static final String AGREEMENT_TYPE_FIELD_NAME = "agreementType";
    public static final String CHOICE_FIELD_NAME = "choice";
    public static final String TIMESTAMP_FIELD_NAME = "timestamp";

    public static final Parcelable.Creator<GKConsent> CREATOR = Parcelables.getCreator(GKConsent.class);

    /**
     * The enum itself is not stored: agreementType holds the json string, so compare against that
     * value. For example, PRIVACY is stored as "privacy".
     */
    public enum AgreementType {
        TERMS_OF_USE("terms_of_use"),
        PRIVACY("privacy"),
        EMAIL("email"),
        NNDEM("nndem"),
        INSULET("insulet"),
        NOVO_MIDS("novo_mids"),
        NOVO_NORDISK("novo_nordisk"),
        NOVO_MARKETING("novo_marketing"),
        C4C_MIGRATION("c4c_migration"),
        VERIO("verio"),
        DEXCOM("dexcom"),
        HEDIA("hedia"),
        PATIENT_REGISTRY("patient_registry");

        public final String json;

        AgreementType(String json) {
            this.json = json;
        }
    }

    /**
     * Gson maps these through SerializedName, so DISAGREE is sent and received as "disagree". An
     * unrecognised string from JSON parses to null.
     */
    public enum Choice {
        @SerializedName("agree") AGREE,
        @SerializedName("disagree") DISAGREE,
        @SerializedName("pending") PENDING
    }

    /**
     * Indexed so that lookups by agreement type do not scan the whole table.
     */
    @DatabaseField(columnName = AGREEMENT_TYPE_FIELD_NAME, index = true)
    public String agreementType;

    @DatabaseField(columnName = CHOICE_FIELD_NAME)
    public Choice choice;

    @DatabaseField(columnName = TIMESTAMP_FIELD_NAME)
    public String timestamp;

    public GKConsent() {
        super();
    }

    public GKConsent(GKConsentGson gson) {
        super();
        // fromGson fills the base fields first, and the three consent fields are copied after it.
        fromGson(gson);
        agreementType = gson.agreementType;
        choice = gson.choice;
        timestamp = gson.timestamp;
    }

    /**
     * Fills the given Gson object in place and returns it, so toGson can create and populate one
     * in a single expression.
     */
    private GKConsentGson getGsonFields(GKConsentGson gson) {
        super.getGsonFields(gson);
        gson.agreementType = agreementType;
        gson.choice = choice;
        gson.timestamp = timestamp;
        return gson;
    }

    @Override
    public GKConsentGson toGson(Context context) {
        // The context is not used here; every call builds and fills a fresh GKConsentGson.
        return getGsonFields(new GKConsentGson());
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // A new Gson with default settings is used, so null fields are left out of the resulting
        // tree.
        return new Gson().toJsonTree(toGson(context), GKConsentGson.class);
    }

    public static class GKConsentGson extends GKObjectGson implements Gsonable<GKConsent> {
        @SerializedName(AGREEMENT_TYPE_FIELD_NAME)
        public String agreementType;
        @SerializedName(CHOICE_FIELD_NAME)
        public Choice choice;
        @SerializedName(TIMESTAMP_FIELD_NAME)
        public String timestamp;
    }
}
