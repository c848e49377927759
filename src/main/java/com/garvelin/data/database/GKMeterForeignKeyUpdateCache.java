/*
 * Supplies ForeignKeyUpdateCache with meters, reading them by guid through the helper's meter dao.
 * When no row is found, it builds a meter holding only the guid and a preset updatedAt.
 */
package com.garvelin.data.database;

import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.util.DateUtil;

import java.sql.SQLException;

public class GKMeterForeignKeyUpdateCache extends ForeignKeyUpdateCache<GKMeter> {

    public GKMeterForeignKeyUpdateCache(GarvelinDatabaseHelper helper) {
        super(helper);
        mClass = GKMeter.class;
    }

    @Override
    protected GKMeter getObjectFromDatabase(String guid) {
        if (mHelper != null) {
            try {
                return mHelper.getMeterDao().queryForId(guid);
            } catch (SQLException e) {
                // A SQL error is logged and falls through to null, which leads the cache to create
                // a new meter for this guid.
                logger.e(e.getMessage());
            }
        }
        return null;
    }

    @Override
    protected GKMeter getNewInstance(String guid) {
        GKMeter meter = new GKMeter();
        meter.guid = guid;
        // sentinel timestamp for meters not found in the database
        meter.updatedAt = DateUtil.distantPastTime;
        return meter;
    }

}
