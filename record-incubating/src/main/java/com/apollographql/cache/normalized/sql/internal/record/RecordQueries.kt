/*
 * Runs the SQL statements on the record table through a SqlDriver and turns cursor rows into
 * caller-built values or into SelectRecords and SelectAllRecords rows. Reads return Query objects
 * tied to the "record" table. Each write ends by calling notifyQueries with that table name, so
 * queries listening on it re-run. Key lists get one placeholder per key at run time, so those
 * statements pass a null identifier instead of a fixed one.
 */
package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class RecordQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is the key and column 1 the record bytes, matching the SELECT built in
   * SelectRecordsQuery.
   */
  public fun <T : Any> selectRecords(key: Collection<String>, mapper: (key: String, record: ByteArray) ->
      T): Query<T> = SelectRecordsQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun selectRecords(key: Collection<String>): Query<SelectRecords> = selectRecords(key) { key_, record ->
    SelectRecords(
      key_,
      record
    )
  }

  public fun <T : Any> selectAllRecords(mapper: (key: String, record: ByteArray) -> T): Query<T> = Query(-2114465026,
      arrayOf("record"), driver, "record.sq", "selectAllRecords", "SELECT key, record FROM record") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun selectAllRecords(): Query<SelectAllRecords> = selectAllRecords { key, record ->
    SelectAllRecords(
      key,
      record
    )
  }

  public fun count(): Query<Long> = Query(-1461682130, arrayOf("record"), driver, "record.sq", "count", "SELECT count(*) FROM record")
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SQLite's changes() counts the rows touched by the latest INSERT, UPDATE or DELETE on this
   * connection; no table list is given, so nothing can listen to this query.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-441104862, driver, "record.sq", "changes", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertOrUpdateRecord(
    key: String,
    record: ByteArray,
    updated_date: Long,
  ) {
    driver.execute(-527605225, """INSERT INTO record (key, record, updated_date) VALUES (?, ?, ?)""", 3) {
      bindString(0, key)
      bindBytes(1, record)
      bindLong(2, updated_date)
    }
    notifyQueries(-527605225) { emit ->
      emit("record")
    }
  }

  public fun deleteRecords(key: Collection<String>) {
    // For three keys this gives "(?, ?, ?)", and index i binds the i-th key.
    val keyIndexes = createArguments(count = key.size)
    // The null identifier keeps the driver from caching a statement whose text depends on the key
    // count.
    driver.execute(null, "DELETE FROM record WHERE key IN $keyIndexes", key.size) {
      key.forEachIndexed { index, key_ ->
          bindString(index, key_)
      }
    }
    notifyQueries(322316854) { emit ->
      emit("record")
    }
  }

  public fun deleteAllRecords() {
    driver.execute(332485869, """DELETE FROM record""", 0)
    notifyQueries(332485869) { emit ->
      emit("record")
    }
  }

  public fun trimByUpdatedDate(limit: Long) {
    // Deletes the `limit` rows with the oldest updated_date. For example, limit 10 removes the 10
    // oldest rows.
    driver.execute(-296863281, """DELETE FROM record WHERE key IN (SELECT key FROM record ORDER BY updated_date LIMIT ?)""", 1) {
      bindLong(0, limit)
    }
    notifyQueries(-296863281) { emit ->
      emit("record")
    }
  }

  /**
   * Builds its SQL on each execute because the number of placeholders follows the size of key;
   * listeners attach to the "record" table, which every write method here notifies.
   */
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

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val keyIndexes = createArguments(count = key.size)
      return driver.executeQuery(null, "SELECT key, record FROM record WHERE key IN $keyIndexes", mapper, key.size) {
        key.forEachIndexed { index, key_ ->
            bindString(index, key_)
        }
      }
    }

    override fun toString(): String = "record.sq:selectRecords"
  }
}
