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

  public fun selectRecords(key: Collection<String>): Query<SelectRecords> = selectRecords(key) {
      key, chunk_index, record ->
    SelectRecords(
      key,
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

  public fun selectAllRecords(limit: Long, offset: Long): Query<SelectAllRecords> =
      selectAllRecords(limit, offset) { key, chunk_index, record ->
    SelectAllRecords(
      key,
      chunk_index,
      record
    )
  }

  public fun count(): Query<Long> = Query(-1_461_682_130, arrayOf("record"), driver, "record.sq", "count", "SELECT count(*) FROM record") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SQLite's changes() counts rows touched by the latest write on this connection.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-441_104_862, driver, "record.sq", "changes", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  public suspend fun insertOrUpdateRecord(
    key: String,
    chunk_index: Long,
    record: ByteArray,
    updated_date: Long,
  ): Long {
    val result = driver.execute(-527_605_225, """
        |INSERT INTO record (key, chunk_index, record, updated_date) VALUES (?, ?, ?, ?)
        """.trimMargin(), parameters = 4) {
          bindString(0, key)
          bindLong(1, chunk_index)
          bindBytes(2, record)
          bindLong(3, updated_date)
        }.await()
    notifyQueries(-527_605_225) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun deleteRecords(key: Collection<String>): Long {
    val keyIndexes = createArguments(count = key.size)
    // The identifier is null because the IN list length follows key.size, so the statement text
    // differs between calls and is not reused as a cached statement.
    val result = driver.execute(null, """DELETE FROM record WHERE key IN $keyIndexes""", parameters =
        key.size) {
      key.forEachIndexed { i, key_ ->
          bindString(i, key_)
      }
    }.await()
    // Listeners on "record" are told after the delete so live selects re-run.
    notifyQueries(322_316_854) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun deleteAllRecords(): Long {
    val result = driver.execute(332_485_869, """DELETE FROM record""", parameters = 0).await()
    notifyQueries(332_485_869) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun trimByUpdatedDate(value: Long): Long {
    // The subquery picks the value rows with the oldest updated_date, but deletion goes by key, so
    // every chunk of each picked key is removed and more than value rows may go.
    val result = driver.execute(-296_863_281, """DELETE FROM record WHERE key IN (SELECT key FROM record ORDER BY updated_date LIMIT ?)""", parameters = 1) {
          bindLong(0, value)
        }.await()
    notifyQueries(-296_863_281) { emit ->
      emit("record")
    }
    return result
  }

  public suspend fun setCacheSize(): Long {
    // A negative cache_size is in KiB rather than pages, so -8192 asks SQLite for about 8 MiB
    // (8192 × 1024 bytes) of page cache on this connection.
    return driver.execute(552_207_458, """PRAGMA cache_size = -8192""", parameters = 0).await()
  }

  private inner class SelectRecordsQuery<out T : Any>(
    public val key: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = null,
      sql = """
      |SELECT key, chunk_index, record FROM record WHERE key IN ${createArguments(count =
          key.size)} ORDER BY key, chunk_index
      """.trimMargin(),
      mapper = mapper,
      parameters = key.size
    ) {
      key.forEachIndexed { i, key_ ->
          bindString(i, key_)
      }
    }

    override fun toString(): String = "record.sq:selectRecords"
  }

  private inner class SelectAllRecordsQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -2_114_465_026,
      sql = """
      |SELECT key, chunk_index, record FROM record ORDER BY key, chunk_index LIMIT ? OFFSET ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 2
    ) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "record.sq:selectAllRecords"
  }
}
