// Stand-in for SQLCipher for Android (net.sqlcipher): callbacks around keying a database on open.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
