/*
 * Supplies ForeignKeyUpdateCache with medication references, reading them by guid through the
 * helper's medication reference dao. When none is found, it returns a new object that holds only
 * the guid.
 */
package com.garvelin.data.database;

import com.garvelin.data.gkmodels.meds.GKMedicationReference;

import java.sql.SQLException;

public class GKMedicationReferenceForeignKeyUpdateCache extends ForeignKeyUpdateCache<GKMedicationReference> {

    public GKMedicationReferenceForeignKeyUpdateCache(GarvelinDatabaseHelper helper) {
        super(helper);
        mClass = GKMedicationReference.class;
    }

    @Override
    protected GKMedicationReference getObjectFromDatabase(String guid) {
        if (mHelper != null) {
            try {
                return mHelper.getMedicationReferenceDao().queryForId(guid);
            } catch (SQLException e) {
                // A SQL error is logged and then treated like a missing row, so the cache builds a
                // guid-only reference instead.
                logger.e(e.getMessage());
            }
        }
        return null;
    }

    @Override
    protected GKMedicationReference getNewInstance(String guid) {
        GKMedicationReference medication = new GKMedicationReference();
        medication.guid = guid;
        return medication;
    }

}
