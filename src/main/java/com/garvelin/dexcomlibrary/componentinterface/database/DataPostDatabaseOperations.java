package com.garvelin.dexcomlibrary.componentinterface.database;

import java.util.List;

/**
 * Provides access to data resident in the deferred post queue until it is written successfully.
 */

public interface DataPostDatabaseOperations {
    /**
     * Create the record in the database table for deferred commits to the database.
     * @param post the key of the queued record
     * @param json the record contents in json form
     */
    void createDataPost(long post, String json );

    /**
     * Retrieve a list of records from the database queue.
     * @return A list of records in json form, retrieved from the queue
     */
    List<String> readDataPosts();

    /**
     * Remove entries from the deferred database queue.
     * @param records identifies the records to be deleted from the database queue
     */
    void deleteDataPost( long records);

}
