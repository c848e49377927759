/*
 * Loads pattern objects supplied by a subclass through getPatternsDataSet into the database; fill
 * writes each one with createOrUpdate inside one ORMLite transaction, so an exception from any
 * write rolls back the whole batch.
 */
package com.garvelin.library.mock;

import android.content.Context;

import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsObjectFromServer;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collection;

public abstract class MockPatternsDataSet {

  public void fill(Context context, GarvelinDatabaseHelper dbHelper) throws SQLException {
    TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
        () -> {
          Collection<? extends GKPatternsObjectFromServer> list = getPatternsDataSet();
          for (GKPatternsObjectFromServer object : list) {
            dbHelper.createOrUpdate(context, object);
          }
          // Returning null satisfies the Callable that the transaction runs; the result is not
          // used.
          return null;
        });
  }

  public abstract Collection<? extends GKPatternsObjectFromServer> getPatternsDataSet();
}
