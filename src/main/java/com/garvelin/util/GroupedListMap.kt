package com.garvelin.util

import java.util.ArrayList
import java.util.SortedMap
import java.util.TreeMap

/**
 * Maps each section key to its items in key order, and also offers them as one flat list indexed
 * by position.
 */
class GroupedListMap<E, T> : TreeMap<E, @JvmSuppressWildcards List<T>> {

  private var mStartingIndices: SortedMap<Int, E>? = null
  private var mValues: List<T>? = null

  /**
   * Constructs a new, empty tree map, using the natural ordering of its keys.
   * All keys inserted into the map must implement the [Comparable]
   * interface. Furthermore, all such keys must be *mutually
   * comparable*: `k1.compareTo(k2)` must not throw a
   * `ClassCastException` for any keys `k1` and
   * `k2` in the map.  If the user attempts to put a key into the
   * map that violates this constraint (for example, the user attempts to
   * put a string key into a map whose keys are integers), the
   * `put(Object key, Object value)` call will throw a
   * `ClassCastException`.
   */
  constructor() : super()


  /**
   * Constructs a new, empty tree map, ordered according to the given
   * comparator.  All keys inserted into the map must be *mutually
   * comparable* by the given comparator: `comparator.compare(k1,
   * k2)` must not throw a `ClassCastException` for any keys
   * `k1` and `k2` in the map.  If the user attempts to put
   * a key into the map that violates this constraint, the `put(Object
   * key, Object value)` call will throw a
   * `ClassCastException`.
   *
   * @param comparator the comparator that will be used to order this map.
   * If `null`, the [natural ordering][Comparable] of the
   * keys will be used.
   */
  constructor(comparator: Comparator<in E>?) : super(comparator)


  /**
   * The flat list and the section start positions are built on first use and cached. Later changes
   * to the map do not update them.
   */
  private fun recalculateIndices() {
    if (mStartingIndices == null) {
      mStartingIndices = TreeMap<Int, E>()
    }
    var index = 0
    mValues = ArrayList<T>()
    for ((key, value) in this) {
      // Example: A has 2 items and B has 3, giving starts {0: A, 2: B} and 5 flat values. A key
      // with an empty list shares its start with the next key, and that key replaces it.
      mStartingIndices!![index] = key
      index += value.size
      (mValues as ArrayList<T>).addAll(value)
    }
  }

  /**
   * i must be in 0 until totalSize.
   */
  fun getItem(i: Int): T {
    if (mStartingIndices == null) {
      recalculateIndices()
    }
    return mValues!![i]
  }

  /**
   * Returns a key only when a section starts exactly at this position; every other position gives
   * null.
   */
  fun getSectionHeader(position: Int): E? {
    if (mStartingIndices == null) {
      recalculateIndices()
    }
    val it: Iterator<Int> = mStartingIndices!!.keys.iterator()
    while (it.hasNext()) {
      val index = it.next()
      if (index == position) {
        return mStartingIndices!![index]
      }
    }
    return null
  }

  val totalSize: Int
    get() {
      if (mValues == null) {
        recalculateIndices()
      }
      return mValues!!.size
    }
}
