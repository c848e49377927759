/*
 * Stores string values under string names, creating or overwriting them, and reads them back by
 * name.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

public interface KeyValueDatabaseOperations {
    void createOrUpdateKeyValue(String name, String readKeyValue);

    String readKeyValue(String name);
}
