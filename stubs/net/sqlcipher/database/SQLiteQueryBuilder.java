// Stand-in for SQLCipher for Android (net.sqlcipher): its query builder, android's builder running on
// the stand-in database.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

public class SQLiteQueryBuilder extends android.database.sqlite.SQLiteQueryBuilder {

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        return SQLiteDatabase.wrap(query(db.getAndroidDatabase(), projectionIn, selection, selectionArgs,
                groupBy, having, sortOrder));
    }
}
