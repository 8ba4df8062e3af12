/*
 * Runs typed reads and writes against the "record" table, where one key may own several rows told
 * apart by chunk_index. Each row holds a byte blob and an updated date. Each select builds a Query
 * whose inner class binds its arguments at execution time and listens on "record". Each
 * data-changing write awaits the driver and then calls notifyQueries for "record", so those
 * listeners are told to rerun. Every read returns rows ordered by key and then chunk_index, so a
 * key's chunks arrive together and in order.
 */
package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class RecordQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Cursor indexes 0, 1 and 2 follow the column order key, chunk_index, record in the inner
   * queries' SELECT lists, and the !! calls treat all three as non-null.
   */
  public fun <T : Any> selectRecords(key: Collection<String>, mapper: (
    key: String,
    chunk_index: Long,
    record: ByteArray,
  ) -> T): Query<T> = SelectRecordsQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!
    )
  }

  /**
   * Non-generic overload that passes a mapper building SelectRecords from the three columns.
   */
  public fun selectRecords(key: Collection<String>): Query<SelectRecords> = selectRecords(key) { key_, chunk_index, record ->
    SelectRecords(
      key_,
      chunk_index,
      record
    )
  }

  /**
   * Offset paging over the whole table: limit 100 and offset 200 give rows 201 to 300 in key,
   * chunk_index order.
   */
  public fun <T : Any> selectAllRecords(
    limit: Long,
    offset: Long,
    mapper: (
      key: String,
      chunk_index: Long,
      record: ByteArray,
    ) -> T,
  ): Query<T> = SelectAllRecordsQuery(limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!
    )
  }

  public fun selectAllRecords(limit: Long, offset: Long): Query<SelectAllRecords> = selectAllRecords(limit, offset) { key, chunk_index, record ->
    SelectAllRecords(
      key,
      chunk_index,
      record
    )
  }

  /**
   * Keyset paging that returns rows strictly after the pair (lastKey, lastChunkIndex). After ("a",
   * 1) it yields ("a", 2) and so on, then ("b", 0), so the last row of one page can seed the next
   * call.
   */
  public fun <T : Any> selectRecordsFrom(
    lastKey: String,
    lastChunkIndex: Long,
    limit: Long,
    mapper: (
      key: String,
      chunk_index: Long,
      record: ByteArray,
    ) -> T,
  ): Query<T> = SelectRecordsFromQuery(lastKey, lastChunkIndex, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!
    )
  }

  public fun selectRecordsFrom(
    lastKey: String,
    lastChunkIndex: Long,
    limit: Long,
  ): Query<SelectRecordsFrom> = selectRecordsFrom(lastKey, lastChunkIndex, limit) { key, chunk_index, record ->
    SelectRecordsFrom(
      key,
      chunk_index,
      record
    )
  }

  /**
   * Lists "record" as its table, so listeners of this count are told to rerun after each notifying
   * write below.
   */
  public fun count(): Query<Long> = Query(-1_461_682_130, arrayOf("record"), driver, "record.sq", "count",
      "SELECT count(*) FROM record") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Names no table, so no write notifies it. SQLite's changes() reports the rows touched by the
   * most recent write statement on the connection.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-441_104_862, driver, "record.sq", "changes",
      "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  public suspend fun insertOrUpdateRecord(
    key: String,
    chunk_index: Long,
    record: ByteArray,
    updated_date: Long,
  ): Long {
    // INSERT OR REPLACE removes any row that conflicts on a unique constraint and then inserts the
    // new one, so a repeated call overwrites rather than fails.
    val result = driver.execute(identifier = -527_605_225,
        sql = "INSERT OR REPLACE INTO record (key, chunk_index, record, updated_date) VALUES (?, ?, ?, ?)", parameters = 4) {
      bindString(0, key)
      bindLong(1, chunk_index)
      bindBytes(2, record)
      bindLong(3, updated_date)
    }.await()
    // Runs only after the write has been awaited, so listeners that rerun see the new row.
    notifyQueries(-527_605_225) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun deleteRecords(key: Collection<String>): Long {
    // createArguments makes one placeholder per key, and each key is bound to its position in
    // iteration order.
    val keyIndexes = createArguments(count = key.size)
    // The identifier is null because the SQL text changes with the number of keys.
    val result = driver.execute(null, """DELETE FROM record WHERE key IN $keyIndexes""",
        key.size) {
      key.forEachIndexed { index, key_ ->
        bindString(index, key_)
      }
    }.await()
    notifyQueries(322316854) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun deleteRecordByKey(key: String): Long {
    val result = driver.execute(identifier = -661_666_133, sql = "DELETE FROM record WHERE key = ?", parameters = 1) {
      bindString(0, key)
    }.await()
    notifyQueries(-661_666_133) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun deleteAllRecords(): Long {
    val result = driver.execute(identifier = 332_485_869, sql = """DELETE FROM record""", parameters = 0).await()
    notifyQueries(332_485_869) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun trimByUpdatedDate(limit: Long): Long {
    // The subquery picks the `limit` oldest rows by updated_date, but deletion matches by key, so
    // every chunk of those keys is removed. This can delete more than `limit` rows.
    val result = driver.execute(identifier = -296_863_281,
        sql = "DELETE FROM record WHERE key IN (SELECT key FROM record ORDER BY updated_date LIMIT ?)",
        parameters = 1) {
      // Bound into the subquery's LIMIT, which counts rows rather than distinct keys.
      bindLong(0, limit)
    }.await()
    notifyQueries(-296_863_281) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun setCacheSize(): Long {
    // A negative cache_size is read by SQLite as KiB, so -8192 asks for about 8 MiB of page cache.
    // No notification is sent because no rows change.
    return driver.execute(identifier = 552_207_458, sql = "PRAGMA cache_size = -8192", parameters = 0).await()
  }

  private inner class SelectRecordsFromQuery<out T : Any>(
    public val lastKey: String,
    public val lastChunkIndex: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Registering under "record" links this query to the notifyQueries calls made by the writes.
      driver.addListener("record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(836_038_415, """
    |SELECT key, chunk_index, record FROM record
    |WHERE key > ? OR (key = ? AND chunk_index > ?)
    |ORDER BY key, chunk_index LIMIT ?
    """.trimMargin(), mapper, 4) {
      // lastKey is bound twice because the WHERE clause uses it in both branches of the OR.
      bindString(0, lastKey)
      bindString(1, lastKey)
      bindLong(2, lastChunkIndex)
      bindLong(3, limit)
    }

    override fun toString(): String = "record.sq:selectRecordsFrom"
  }

  private inner class SelectRecordsQuery<out T : Any>(
    public val key: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("record", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is rebuilt on every run, so the query always matches the current size
      // of key.
      val keyIndexes = createArguments(count = key.size)
      return driver.executeQuery(null,
          """SELECT key, chunk_index, record FROM record WHERE key IN $keyIndexes ORDER BY key, chunk_index""",
          mapper, key.size) {
            key.forEachIndexed { index, key_ ->
              bindString(index, key_)
            }
          }
    }

    override fun toString(): String = "record.sq:selectRecords"
  }

  private inner class SelectAllRecordsQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("record", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2114465026, """
    |SELECT key, chunk_index, record FROM record ORDER BY key, chunk_index LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 2) {
      // Binding order follows the placeholders: LIMIT first, then OFFSET.
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "record.sq:selectAllRecords"
  }
}
