package com.fensalor.extensions

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * One shared iterator: every next() call advances it for all callers.
 */
val exponentialBackoff = backoffStrategy()

val constantBackoff = backoffStrategy(factor = 1.0)

// Each delay is the previous one multiplied by factor, capped at maxDelay.
fun backoffStrategy(
  initialDelay: Duration = 1.toDuration(DurationUnit.SECONDS),
  maxDelay: Duration = 10.toDuration(DurationUnit.SECONDS),
  factor: Double = 2.0,
): Iterator<Duration> = generateSequence(initialDelay) { prev ->
  val nextDelay = (prev.inWholeMilliseconds * factor).toLong()
  // Defaults yield 1s, 2s, 4s, 8s, 10s, 10s…
  nextDelay.coerceAtMost(maxDelay.inWholeMilliseconds).toDuration(DurationUnit.MILLISECONDS)
}.iterator()

fun linearBackoff(timeout: Duration): Iterator<Duration> = generateSequence(timeout) { prev ->
  prev
}.iterator()

// Runs block up to times attempts (1-based attempt number), retrying while predicate holds.
suspend fun <T> retry(
  times: Int = 3,
  iterator: Iterator<Duration>,
  predicate: (T) -> Boolean = { false },
  block: suspend (Int) -> T,
): T {
  // The final attempt returns without checking predicate; with times <= 1, block runs once.
  repeat(times - 1) { attempt ->
    val result = block(attempt + 1)
    if (!predicate(result)) {
      return result
    }

    val backoffDelay = iterator.next()
    delay(backoffDelay)
  }

  return block(times)
}
