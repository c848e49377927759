/*
 * Catalogue entry for a medication: its type, brand, generic name, units, maker and insulin type,
 * stored in the medication_reference table keyed by guid. Gson reads and writes it under the keys
 * named in @SerializedName. GKMedication rows point at it through a foreign column and can copy
 * its insulinType into a new GKInsulin. Parcelling and copying are done by generated parceler and
 * copier classes.
 */
package com.garvelin.data.gkmodels.meds;

import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKGuidable;
import com.garvelin.data.models.MedicationConstants;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy 
@EasyParcel
@DatabaseTable(tableName = GKMedicationReference.TABLE_NAME)
public class GKMedicationReference extends EasyParcelable implements GKGuidable{

    public static final Parcelable.Creator<GKMedicationReference> CREATOR = Parcelables.getCreator(GKMedicationReference.class);

    public static final String TABLE_NAME = "medication_reference";
    public static final String INSULIN_TYPE = "insulinType";
    public static final String GENERIC = "generic";
    public static final String PHARMA = "pharma";

    /**
     * The guid is the table's primary key, stored in the "_id" column, and getGuid returns it for
     * GKGuidable lookups.
     */
    @SerializedName("guid") @DatabaseField(columnName = "_id", id = true, canBeNull = false) public String guid;
    @SerializedName("type") @DatabaseField(columnName = "type", canBeNull = false) public Type type;
    @SerializedName("brand") @DatabaseField(columnName = "brand") public String brand;
    @SerializedName(GENERIC) @DatabaseField(columnName = GENERIC) public String generic;
    @SerializedName("units") @DatabaseField(columnName = "units", canBeNull = false) public String units;
    @SerializedName(PHARMA) @DatabaseField(columnName = PHARMA) public String pharma;
    @SerializedName(INSULIN_TYPE) @DatabaseField(columnName = INSULIN_TYPE) public MedicationConstants.InsulinType insulinType;
    @SerializedName("softDeleted")  @DatabaseField(columnName = "softDeleted") public boolean softDeleted;


    /**
     * Each constant maps to a lowercase JSON string, so "oral" becomes ORAL and "pill" becomes
     * PILL; any other string has no matching constant.
     */
    public enum Type {
        @SerializedName("insulin") INSULIN,
        @SerializedName("oral") ORAL,
        @SerializedName("injectable") INJECTABLE,
        @SerializedName("pill") PILL
    }

    @Override
    public String getGuid() {
        return guid;
    }
}
