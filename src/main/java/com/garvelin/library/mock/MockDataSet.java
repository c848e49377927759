/*
 * Base for test data sets: a subclass supplies objects through getDataSet, and fill writes each
 * one with createOrUpdate inside a single ORMLite transaction, so an exception part way rolls back
 * the writes already made.
 */
package com.garvelin.library.mock;

import android.content.Context;

import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKObject;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collection;

public abstract class MockDataSet {

  public void fill(Context context, GarvelinDatabaseHelper dbHelper) throws SQLException {
    TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
        () -> {
          Collection<? extends GKObject> list = getDataSet();
          for (GKObject object : list) {
            dbHelper.createOrUpdate(context, object);
          }
          return null;
        });
  }

  abstract public Collection<? extends GKObject> getDataSet();

}
