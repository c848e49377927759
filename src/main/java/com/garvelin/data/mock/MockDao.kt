/*
 * Implements ORMLite's Dao interface on top of a mutable list passed in by the caller, with no
 * database behind it, and uses each item's guid as its String id. Creates append to the list,
 * deletes remove items by equality or by guid, and lookups scan the list from front to back. The
 * list reference is kept as given, so the caller and the dao see each other's changes. Every
 * iterator overload walks that live list through an inner wrapper class, while queryForAll returns
 * a separate copy of it.
 */
package com.garvelin.data.mock

import com.garvelin.data.gkmodels.GKObject
import com.j256.ormlite.dao.CloseableIterator
import com.j256.ormlite.dao.CloseableWrappedIterable
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.ForeignCollection
import com.j256.ormlite.dao.GenericRawResults
import com.j256.ormlite.dao.ObjectCache
import com.j256.ormlite.dao.RawRowMapper
import com.j256.ormlite.dao.RawRowObjectMapper
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.stmt.DeleteBuilder
import com.j256.ormlite.stmt.GenericRowMapper
import com.j256.ormlite.stmt.PreparedDelete
import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.PreparedUpdate
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.UpdateBuilder
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.support.DatabaseConnection
import com.j256.ormlite.support.DatabaseResults
import com.j256.ormlite.table.ObjectFactory
import java.util.concurrent.Callable

/**
 * T is bounded by GKObject because the id-based methods read each item's guid, and the key type is
 * fixed to String to compare against it.
 */
class MockDao<T : GKObject>(
    private val data: MutableList<T>
) : Dao<T, String> {
    /**
     * Adapts a plain list iterator to ORMLite's CloseableIterator, so callers written against
     * database cursors can walk the in-memory list with hasNext and next.
     */
    private inner class MockClosableIterator : CloseableIterator<T> {
        /**
         * Taken once when the wrapper is built, so each new wrapper starts again at the first item
         * and iterates the live list rather than a snapshot.
         */
        private val iterator = data.iterator()
        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }

        override fun next(): T {
            return iterator.next()
        }

        /**
         * Nothing needs releasing because the wrapper holds only a list iterator, with no cursor
         * or connection, so callers may close it in finally blocks as they would a database
         * iterator.
         */
        override fun close() {

        }

        /**
         * Kept empty for the same reason as close, so a quiet close never has anything to fail on.
         */
        override fun closeQuietly() {

        }

        override fun remove() {
            TODO("Not yet implemented")
        }

        override fun moveRelative(relativeIndex: Int): T {
            TODO("Not yet implemented")
        }

        override fun moveToNext() {
            TODO("Not yet implemented")
        }

        override fun first(): T {
            TODO("Not yet implemented")
        }

        override fun current(): T {
            TODO("Not yet implemented")
        }

        override fun previous(): T {
            TODO("Not yet implemented")
        }

        override fun getRawResults(): DatabaseResults {
            TODO("Not yet implemented")
        }

        override fun nextThrow(): T {
            TODO("Not yet implemented")
        }
    }

    override fun create(data: T): Int {
        // Returns the count of rows created, which is 1 once the item is added.
        return if (this.data.add(data)) 1 else 0
    }

    /**
     * The membership check uses T's equals, so whether a duplicate is detected depends on how
     * GKObject defines equality. The argument is returned in either case, even when an equal item
     * already in the list is the one the dao keeps.
     */
    override fun createIfNotExists(data: T): T {
        if (!this.data.contains(data)) {
            create(data)
        }
        return data
    }

    /**
     * Works as delete followed by create. An existing equal item is removed and the new instance
     * is appended, so it moves to the end of the list. For example, with items A, B and C, calling
     * this with a value equal to A leaves the order B, C, A.
     */
    override fun createOrUpdate(data: T): Dao.CreateOrUpdateStatus {
        delete(data)
        create(data)
        // The same status is returned on every call, reporting not created, not updated and zero
        // lines changed, whatever the list held before.
        return Dao.CreateOrUpdateStatus(false, false, 0)
    }

    override fun update(data: T): Int {
        TODO("Not yet implemented")
    }

    override fun updateId(data: T, newId: String?): Int {
        TODO("Not yet implemented")
    }

    override fun delete(data: T): Int {
        // Removes only the first element equal to data. Returns the count of rows deleted, which is
        // 0 when nothing matched.
        return if (this.data.remove(data)) 1 else 0
    }

    override fun delete(datas: MutableCollection<T>?): Int {
        TODO("Not yet implemented")
    }

    override fun deleteIds(ids: MutableCollection<String>?): Int {
        TODO("Not yet implemented")
    }

    /**
     * removeIf drops every item whose guid equals id, not only the first match. A null id matches
     * only items whose guid is null.
     */
    override fun deleteById(id: String?): Int {
        this.data.removeIf { it.guid == id }
        // The result is the number of items left in the list after removal, not the number
        // removed. For example, a list of 5 items with 2 matching ids returns 3.
        return this.data.size
    }

    override fun <CT> callBatchTasks(callable: Callable<CT>?): CT {
        TODO("Not yet implemented")
    }

    override fun objectsEqual(data1: T, data2: T): Boolean {
        TODO("Not yet implemented")
    }

    override fun extractId(data: T): String {
        TODO("Not yet implemented")
    }

    override fun findForeignFieldType(clazz: Class<*>?): FieldType {
        TODO("Not yet implemented")
    }

    override fun isUpdatable(): Boolean {
        TODO("Not yet implemented")
    }

    override fun isTableExists(): Boolean {
        TODO("Not yet implemented")
    }

    override fun countOf(): Long {
        TODO("Not yet implemented")
    }

    override fun idExists(id: String?): Boolean {
        TODO("Not yet implemented")
    }

    override fun refresh(data: T): Int {
        TODO("Not yet implemented")
    }

    /**
     * Returns the earliest item in list order whose guid equals id. Kotlin's first throws
     * NoSuchElementException when nothing matches, so this never returns null.
     */
    override fun queryForId(id: String?): T {
        return data.first { it.guid == id }
    }

    override fun queryForFirst(preparedQuery: PreparedQuery<T>?): T {
        TODO("Not yet implemented")
    }

    /**
     * toMutableList builds a new list, so callers can add to or remove from the result without
     * changing the dao's list. The elements themselves are shared, so changes to an element show
     * up in both lists.
     */
    override fun queryForAll(): MutableList<T> {
        return data.toMutableList()
    }

    override fun queryForEq(
        fieldName: String?,
        value: Any?
    ): MutableList<T> {
        TODO("Not yet implemented")
    }

    override fun queryForMatching(matchObj: T): MutableList<T> {
        TODO("Not yet implemented")
    }

    override fun queryForMatchingArgs(matchObj: T): MutableList<T> {
        TODO("Not yet implemented")
    }

    override fun queryForFieldValues(fieldValues: MutableMap<String, Any>?): MutableList<T> {
        TODO("Not yet implemented")
    }

    override fun queryForFieldValuesArgs(fieldValues: MutableMap<String, Any>?): MutableList<T> {
        TODO("Not yet implemented")
    }

    override fun queryForSameId(data: T): T {
        TODO("Not yet implemented")
    }

    override fun queryBuilder(): QueryBuilder<T, String> {
        TODO("Not yet implemented")
    }

    override fun updateBuilder(): UpdateBuilder<T, String> {
        TODO("Not yet implemented")
    }

    override fun deleteBuilder(): DeleteBuilder<T, String> {
        TODO("Not yet implemented")
    }

    override fun query(preparedQuery: PreparedQuery<T>?): MutableList<T> {
        TODO("Not yet implemented")
    }

    override fun update(preparedUpdate: PreparedUpdate<T>?): Int {
        TODO("Not yet implemented")
    }

    override fun updateRaw(statement: String?, vararg arguments: String?): Int {
        TODO("Not yet implemented")
    }

    override fun delete(preparedDelete: PreparedDelete<T>?): Int {
        TODO("Not yet implemented")
    }

    override fun mapSelectStarRow(results: DatabaseResults?): T {
        TODO("Not yet implemented")
    }

    override fun getSelectStarRowMapper(): GenericRowMapper<T> {
        TODO("Not yet implemented")
    }

    override fun <UO> queryRaw(
        query: String?,
        mapper: RawRowMapper<UO>?,
        vararg arguments: String?
    ): GenericRawResults<UO> {
        TODO("Not yet implemented")
    }

    override fun queryRaw(
        query: String?,
        vararg arguments: String?
    ): GenericRawResults<Array<String>> {
        TODO("Not yet implemented")
    }

    override fun queryRaw(
        query: String?,
        columnTypes: Array<out DataType>?,
        vararg arguments: String?
    ): GenericRawResults<Array<Any>> {
        TODO("Not yet implemented")
    }

    override fun getRawRowMapper(): RawRowMapper<T> {
        TODO("Not yet implemented")
    }

    override fun queryRawValue(query: String?, vararg arguments: String?): Long {
        TODO("Not yet implemented")
    }

    override fun executeRawNoArgs(statement: String?): Int {
        TODO("Not yet implemented")
    }

    override fun executeRaw(statement: String?, vararg arguments: String?): Int {
        TODO("Not yet implemented")
    }

    /**
     * A new wrapper is built on each call, so separate iterations each start at the first item and
     * do not interfere with each other's position.
     */
    override fun iterator(): CloseableIterator<T> {
        return MockClosableIterator()
    }

    /**
     * The prepared query and the flags are ignored, so this overload yields every item in list
     * order, just like the plain iterator.
     */
    override fun iterator(
        preparedQuery: PreparedQuery<T>?,
        flags: Int
    ): CloseableIterator<T> {
        return iterator()
    }

    /**
     * The flags have no effect here, and the result is the same full iteration as iterator().
     */
    override fun iterator(flags: Int): CloseableIterator<T> {
        return iterator()
    }

    /**
     * Gives the same live-list wrapper as iterator(), with nothing extra to close.
     */
    override fun closeableIterator(): CloseableIterator<T> {
        return iterator()
    }

    /**
     * The prepared query does not filter anything, so callers receive all items, not a subset.
     */
    override fun iterator(preparedQuery: PreparedQuery<T>?): CloseableIterator<T> {
        return iterator()
    }

    override fun countOf(preparedQuery: PreparedQuery<T>?): Long {
        TODO("Not yet implemented")
    }

    override fun closeLastIterator() {
        TODO("Not yet implemented")
    }

    override fun getWrappedIterable(): CloseableWrappedIterable<T> {
        TODO("Not yet implemented")
    }

    override fun getWrappedIterable(preparedQuery: PreparedQuery<T>?): CloseableWrappedIterable<T> {
        TODO("Not yet implemented")
    }

    override fun setObjectCache(enabled: Boolean) {
        TODO("Not yet implemented")
    }

    override fun setObjectCache(objectCache: ObjectCache?) {
        TODO("Not yet implemented")
    }

    override fun getObjectCache(): ObjectCache {
        TODO("Not yet implemented")
    }

    override fun clearObjectCache() {
        TODO("Not yet implemented")
    }

    override fun <FT : Any?> getEmptyForeignCollection(fieldName: String?): ForeignCollection<FT> {
        TODO("Not yet implemented")
    }

    override fun assignEmptyForeignCollection(data: T, fieldName: String?) {
        TODO("Not yet implemented")
    }

    override fun setAutoCommit(autoCommit: Boolean) {
        TODO("Not yet implemented")
    }

    override fun isAutoCommit(): Boolean {
        TODO("Not yet implemented")
    }

    override fun setAutoCommit(connection: DatabaseConnection?, autoCommit: Boolean) {
        TODO("Not yet implemented")
    }

    override fun isAutoCommit(connection: DatabaseConnection?): Boolean {
        TODO("Not yet implemented")
    }

    override fun commit(connection: DatabaseConnection?) {
        TODO("Not yet implemented")
    }

    override fun rollBack(connection: DatabaseConnection?) {
        TODO("Not yet implemented")
    }

    override fun getConnectionSource(): ConnectionSource {
        TODO("Not yet implemented")
    }

    override fun setObjectFactory(objectFactory: ObjectFactory<T>?) {
        TODO("Not yet implemented")
    }

    override fun startThreadConnection(): DatabaseConnection {
        TODO("Not yet implemented")
    }

    override fun endThreadConnection(connection: DatabaseConnection?) {
        TODO("Not yet implemented")
    }

    override fun getDataClass(): Class<T> {
        TODO("Not yet implemented")
    }

    override fun <UO : Any?> queryRaw(
        query: String?,
        columnTypes: Array<out DataType>?,
        mapper: RawRowObjectMapper<UO>?,
        vararg arguments: String?
    ): GenericRawResults<UO> {
        TODO("Not yet implemented")
    }

    override fun objectToString(data: T): String {
        TODO("Not yet implemented")
    }
}
