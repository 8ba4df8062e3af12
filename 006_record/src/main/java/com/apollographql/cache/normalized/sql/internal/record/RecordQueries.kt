package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class RecordQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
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

  public fun selectRecords(key: Collection<String>): Query<SelectRecords> = selectRecords(key) { key_, chunk_index, record ->
    SelectRecords(
      key_,
      chunk_index,
      record
    )
  }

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

  public fun count(): Query<Long> = Query(-1461682130, arrayOf("record"), driver, "record.sq",
      "count", "SELECT count(*) FROM record") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SQLite changes() reports the rows modified by the most recent statement on the same
   * connection. This query registers no tables, so it is never re-run by notifyQueries.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-441104862, driver, "record.sq", "changes",
      "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  public suspend fun insertOrUpdateRecord(
    key: String,
    chunk_index: Long,
    record: ByteArray,
    updated_date: Long,
  ): Long {
    val result = driver.execute(-527605225, """
        |INSERT INTO record (key, chunk_index, record, updated_date) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, key)
          bindLong(1, chunk_index)
          bindBytes(2, record)
          bindLong(3, updated_date)
        }.await()
    // Queries listening on "record", such as count and the selects, are told to re-run.
    notifyQueries(-527605225) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun deleteRecords(key: Collection<String>): Long {
    val keyIndexes = createArguments(count = key.size)
    // The statement text changes with the number of keys, so a null identifier keeps the driver
    // from caching it under one fixed id.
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

  public suspend fun deleteAllRecords(): Long {
    val result = driver.execute(332485869, """DELETE FROM record""", 0).await()
    notifyQueries(332485869) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun trimByUpdatedDate(value: Long): Long {
    // LIMIT counts rows, not keys. A key stored in several chunks has several rows, and deleting
    // by key removes all of them. So with value = 3, the three oldest rows may name fewer than
    // three keys, and more than three rows can be deleted.
    val result = driver.execute(-296863281, """
        |DELETE FROM record WHERE key IN (SELECT key FROM record ORDER BY updated_date LIMIT ?)
        """.trimMargin(), 1) {
          bindLong(0, value)
        }.await()
    notifyQueries(-296863281) { emit ->
      emit("record")
    }
    return result
  }

  /**
   * In SQLite a negative cache_size is read as kibibytes, so -8192 means 8192 KiB, which is 8 MiB,
   * rather than a page count.
   */
  public suspend fun setCacheSize(): Long = driver.execute(552207458, """
  |PRAGMA cache_size = -8192
  """.trimMargin(), 0).await()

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
      val keyIndexes = createArguments(count = key.size)
      // Sorting by key and then chunk_index returns each record's chunks together and in ascending
      // order.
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

    /**
     * The fixed ordering keeps LIMIT/OFFSET pages from overlapping or skipping rows while the
     * table is unchanged.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2114465026, """
    |SELECT key, chunk_index, record FROM record ORDER BY key, chunk_index LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "record.sq:selectAllRecords"
  }

}
