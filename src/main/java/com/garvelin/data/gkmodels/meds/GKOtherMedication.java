/*
 * Defines the "other" kind of medication entry, stored in the other_medications table. Its type
 * string is OtherMedication, its insulin flag is false and its unnamed label is Other. It can be
 * built from a name, value and units; as a bare instance used when unparcelling; or from a Gson
 * form whose foreign-key caches go straight to GKMedication.
 */
package com.garvelin.data.gkmodels.meds;

import android.os.Parcelable;

import com.garvelin.data.database.GKMedicationReferenceForeignKeyUpdateCache;
import com.garvelin.data.database.GKMeterForeignKeyUpdateCache;
import com.garvelin.data.gkmodels.Gsonable;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKOtherMedication.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKOtherMedication extends GKMedication {

    // Constants

    public static final String TABLE_NAME = "other_medications";

    /**
     * Android reads this static CREATOR field when unparcelling the class; it is obtained from the
     * EasyParcel library.
     */
    public static final Parcelable.Creator<GKOtherMedication> CREATOR = Parcelables.getCreator(GKOtherMedication.class);

    // Constructors

    public GKOtherMedication(String name, Double value, String units) {
        super(name, value, units);
    }

    public GKOtherMedication() {

    }

    /**
     * Passes the Gson form and both caches unchanged to the base constructor.
     */
    public GKOtherMedication(GKOtherMedicationGson json, GKMeterForeignKeyUpdateCache meterForeignKeyUpdateCache, GKMedicationReferenceForeignKeyUpdateCache medicationReferenceForeignKeyUpdateCache) {
        super(json, meterForeignKeyUpdateCache, medicationReferenceForeignKeyUpdateCache);
    }

    // GKMedication

    @Override
    public String getType() {
        return "OtherMedication";
    }

    @Override
    public boolean hasInsulin() {
        return false;
    }

    @Override
    protected String getDisplayNameForUnnamedMedication() {
        return "Other";
    }

    // Gson Serialization Helper

    public class GKOtherMedicationGson extends GKMedicationGson implements Gsonable<GKOtherMedication> {

    }
}
