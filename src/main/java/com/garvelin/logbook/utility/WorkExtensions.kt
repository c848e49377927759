/*
 * Runs block up to numOfRetries times, returning the first success or rethrowing the last failure.
 */
package com.garvelin.logbook.utility

fun <T> retry(numOfRetries: Int, block: () -> T): T {
  var lastException: Throwable? = null

  for (retryAttempt in 1..numOfRetries) {
    try {
      return block()
    } catch (exception: Throwable) {
      println("Failed attempt $retryAttempt / $numOfRetries")
      lastException = exception
    }
  }

  // If numOfRetries is zero or less, the loop never runs and !! throws a NullPointerException.
  throw lastException!!
}
