/*
 * Wraps a SQLDelight driver with typed reads and writes on the blobs table, where each row has a
 * string key, a byte blob and an optional date. Reads return Query objects that run only when
 * executed and subscribe listeners to the "blobs" table. Each write runs one statement and then
 * notifies the "blobs" listeners, so live queries re-run. Generic read variants take a mapper from
 * columns to any type, while the no-argument variants map rows into the row data classes.
 */
package com.apollographql.cache.normalized.sql.internal.blob2

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Blob2Queries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The `!!` on columns 0 and 1 throws if the selected key or blob is NULL.
   */
  public fun <T : Any> recordForKey(key: String, mapper: (key: String, blob: ByteArray) -> T): Query<T> = RecordForKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun recordForKey(key: String): Query<RecordForKey> = recordForKey(key) { key_, blob ->
    RecordForKey(
      key_,
      blob
    )
  }

  public fun <T : Any> recordsForKeys(key: Collection<String>, mapper: (key: String, blob: ByteArray) -> T): Query<T> = RecordsForKeysQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun recordsForKeys(key: Collection<String>): Query<RecordsForKeys> = recordsForKeys(key) { key_, blob ->
    RecordsForKeys(
      key_,
      blob
    )
  }

  /**
   * Columns are read by position from `SELECT *`, so the mapper depends on the table's column
   * order being key, blob, date; date stays nullable.
   */
  public fun <T : Any> selectRecords(mapper: (
    key: String,
    blob: ByteArray,
    date: Long?,
  ) -> T): Query<T> = Query(-2_083_223_249, arrayOf("blobs"), driver, "blob2.sq", "selectRecords",
      "SELECT * FROM blobs") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!,
      cursor.getLong(2)
    )
  }

  public fun selectRecords(): Query<Blobs> = selectRecords { key, blob, date ->
    Blobs(
      key,
      blob,
      date
    )
  }

  /**
   * SQLite's changes() counts rows touched by the latest write on the same connection. This query
   * lists no tables, so it is never notified and must run right after the write, on that
   * connection.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-1_360_832_244, driver, "blob2.sq", "changes",
      "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun count(): Query<Long> = Query(1_835_681_176, arrayOf("blobs"), driver, "blob2.sq",
      "count", "SELECT COUNT(*) FROM blobs") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    key: String,
    blob: ByteArray,
    date: Long?,
  ) {
    // bindLong accepts a null date and stores SQL NULL.
    driver.execute(1_242_324_816, """INSERT INTO blobs (key, blob, date) VALUES (?,?, ?)""", 3) {
          bindString(0, key)
          bindBytes(1, blob)
          bindLong(2, date)
        }
    notifyQueries(1_242_324_816) { emit ->
      emit("blobs")
    }
  }

  public fun update(
    blob: ByteArray,
    date: Long?,
    key: String,
  ) {
    // Bind order follows the placeholders, so key binds last. A missing key updates zero rows
    // without error.
    driver.execute(1_587_271_008, """UPDATE blobs SET blob=?, date=? WHERE key=?""", 3) {
          bindBytes(0, blob)
          bindLong(1, date)
          bindString(2, key)
        }
    notifyQueries(1_587_271_008) { emit ->
      emit("blobs")
    }
  }

  public fun delete(key: String) {
    driver.execute(1_090_658_882, """DELETE FROM blobs WHERE key=?""", 1) {
          bindString(0, key)
        }
    notifyQueries(1_090_658_882) { emit ->
      emit("blobs")
    }
  }

  public fun deleteRecords(key: Collection<String>) {
    // createArguments builds one placeholder per key, for example "(?,?,?)" for three keys.
    val keyIndexes = createArguments(count = key.size)
    // The identifier is null because the SQL text changes with the key count, so no single
    // prepared statement fits.
    driver.execute(null, """DELETE FROM blobs WHERE key IN $keyIndexes""", key.size) {
          key.forEachIndexed { index, key_ ->
              bindString(index, key_)
          }
        }
    notifyQueries(1_283_515_808) { emit ->
      emit("blobs")
    }
  }

  /**
   * pattern is a LIKE pattern, and escape is its escape character, which SQLite requires to be
   * exactly one character.
   */
  public fun deleteRecordsWithKeyMatching(pattern: String, escape: String) {
    // Both values bind as plain strings, so the pattern's wildcards and escapes are applied by
    // SQLite, not Kotlin.
    driver.execute(622_173_462, """DELETE FROM blobs WHERE key LIKE ? ESCAPE ?""", 2) {
          bindString(0, pattern)
          bindString(1, escape)
        }
    notifyQueries(622_173_462) { emit ->
      emit("blobs")
    }
  }

  public fun deleteAll() {
    driver.execute(391_225_343, """DELETE FROM blobs""", 0)
    notifyQueries(391_225_343) { emit ->
      emit("blobs")
    }
  }

  public fun trim(limit: Long) {
    // Deletes the `limit` rows with the smallest date. SQLite sorts NULL first in ascending order,
    // so NULL-dated rows go first. For example, with dates NULL, 5 and 3 and a limit of 2, the
    // rows dated NULL and 3 are removed.
    driver.execute(2_137_934_457,
        """DELETE FROM blobs WHERE key IN (SELECT key FROM blobs ORDER BY date LIMIT ?)""", 1) {
          bindLong(0, limit)
        }
    notifyQueries(2_137_934_457) { emit ->
      emit("blobs")
    }
  }

  /**
   * Holds one key and binds it again on every execution. Its listener is on the whole "blobs"
   * table, so it is notified after any write, not just writes to this key.
   */
  private inner class RecordForKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("blobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("blobs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_202_069_470,
        """SELECT key, blob FROM blobs WHERE key=?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "blob2.sq:recordForKey"
  }

  private inner class RecordsForKeysQuery<out T : Any>(
    public val key: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("blobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("blobs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val keyIndexes = createArguments(count = key.size)
      // The placeholder list is rebuilt on each execution from the collection's current size, with
      // keys bound in iteration order.
      return driver.executeQuery(null, """SELECT key, blob FROM blobs WHERE key IN $keyIndexes""",
          mapper, key.size) {
        key.forEachIndexed { index, key_ ->
            bindString(index, key_)
        }
      }
    }

    override fun toString(): String = "blob2.sq:recordsForKeys"
  }
}
