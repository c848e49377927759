/*
 * Marks a list of model objects for deletion through the database helper, wrapping every
 * markForDeletion call in one ORMLite callBatchTasks run on the given dao.
 */
package com.garvelin.data.database;

import android.content.Context;

import com.garvelin.data.gkmodels.GKObject;
import com.j256.ormlite.dao.Dao;

import java.util.List;
import java.util.concurrent.Callable;

public class DaoBatchMarkDeletedTask<Type extends GKObject> {
    private GarvelinDatabaseHelper mHelper;

    public DaoBatchMarkDeletedTask(GarvelinDatabaseHelper helper) {
        this.mHelper = helper;
    }

    public void run(final Context context, Dao<Type, String> dao, final List<Type> objects)
            throws Exception {
        // An empty list skips the batch and the dao is not touched.
        if (objects.size() > 0) {
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (GKObject object : objects) {
                        // A failure here leaves the remaining objects unmarked and propagates
                        // through callBatchTasks to run's caller.
                        mHelper.markForDeletion(context, object);
                    }
                    return null;
                }
            });
        }
    }

}
