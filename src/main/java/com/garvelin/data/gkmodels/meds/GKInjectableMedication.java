/*
 * Defines the non-insulin injectable medication record. It is stored in its own ORMLite table and
 * made parcelable and copyable through the EasyParcel and EasyCopy annotations. It adds no fields
 * of its own and leaves JSON construction entirely to GKMedication.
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

@SuppressWarnings("WeakerAccess")
@DatabaseTable(tableName = GKInjectableMedication.TABLE_NAME)
@EasyParcel
@EasyCopy
public class GKInjectableMedication extends GKMedication {

    public static final String TABLE_NAME = "injectable_medications";
    public static final Parcelable.Creator<GKInjectableMedication> CREATOR = Parcelables.getCreator(GKInjectableMedication.class);

    /**
     * The parceler's creator needs this no-argument constructor: it makes an empty instance and
     * then fills every field from the parcel.
     */
    public GKInjectableMedication() {}

    public GKInjectableMedication(String name, Double value, String units) {
        super(name, value, units);
    }

    public GKInjectableMedication(GKInjectableMedicationGson gson, GKMeterForeignKeyUpdateCache deviceRegistry, GKMedicationReferenceForeignKeyUpdateCache medicationRefRegistry) {
        // The two caches are passed straight to the base constructor, and nothing else is read
        // from the JSON object here.
        super(gson, deviceRegistry, medicationRefRegistry);
    }

    @Override
    protected String getDisplayNameForUnnamedMedication() {
        return "Injectable";
    }

    @Override
    public String getType() {
        return "InjectableMedication";
    }

    @Override
    public boolean hasInsulin() { return false; }

    /**
     * Adds no JSON fields beyond the base medication's Gson shape.
     */
    public class GKInjectableMedicationGson extends GKMedication.GKMedicationGson implements Gsonable<GKInjectableMedication> {
    }
}
