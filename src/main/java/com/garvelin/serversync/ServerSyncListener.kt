package com.garvelin.serversync

/**
 * Controller callbacks for a sync. Get and Put each report success, progress as a count of records
 * processed, or an error with its throwable.
 */
interface ServerSyncListener {

  /**
   * Binds data to controller elements.
   */
  fun onPreExecute()

  /**
   * Update controller elements with results of Get request.
   */
  fun onGetSuccess()

  /**
   * Update controller elements with the progress of the Get request.
   */
  fun onGetProgressUpdate(recordsProcessed: Int)

  /**
   * Update controller elements with indication that an error was encountered during the Get request.
   */
  fun onGetError(throwable: Throwable)

  /**
   * Update controller elements with results of Put request.
   */
  fun onPutSuccess()

  /**
   * Update controller elements with the progress of the Put request.
   */
  fun onPutProgressUpdate(recordsProcessed: Int)

  /**
   * Update controller elements with indication that an error was encountered during the Put request.
   */
  fun onPutError(throwable: Throwable)

  /**
   * Update controller elements with indication that an error was encountered while saving to the
   * database.
   */
  fun onDatabaseError(throwable: Throwable)

  /**
   * GET_ERROR is published together with the exception when a download page fails.
   */
  enum class ProgressTag {
    PRE_EXECUTE,
    GET_SUCCESS,
    GET_ERROR,
    PUT_SUCCESS,
    PUT_ERROR,
    DB_ERROR
  }
}
