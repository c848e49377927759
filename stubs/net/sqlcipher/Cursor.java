// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library runs only on Android:
// its cursor type, here a plain android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
