/*
 * Hands out one shared object per guid. The first lookup asks the subclass to load the object from
 * the database, falls back to a new instance, and caches whichever it got, so later lookups for
 * that guid return the same object.
 */
package com.garvelin.data.database;

import com.garvelin.data.gkmodels.GKGuidable;
import com.garvelin.util.Logging;

import java.util.HashMap;
import java.util.Map;

public abstract class ForeignKeyUpdateCache<T extends GKGuidable> {
    protected GarvelinDatabaseHelper mHelper;
    private Map<String, T> mCache;
    protected Class<T> mClass;
    protected static final Logging logger = Logging.getLoggerForThisClass();

    public ForeignKeyUpdateCache(GarvelinDatabaseHelper helper) {
        mHelper = helper;
        mCache = new HashMap<>();
    }

    /**
     * A null or empty guid returns null and caches nothing. A guid with no row still caches its
     * new instance, so the database is queried at most once per guid.
     */
    public T getForGuid(String guid) {
        if (guid != null && !guid.isEmpty()) {
            T cachedObject = mCache.get(guid);
            if (cachedObject == null) {
                cachedObject = getObjectFromDatabase(guid);
                if (cachedObject == null) {
                    cachedObject = getNewInstance(guid);
                }
                mCache.put(guid, cachedObject);
            }
            return cachedObject;
        }

        return null;
    }

    protected abstract T getObjectFromDatabase(String guid);

    protected abstract T getNewInstance(String guid);


}
