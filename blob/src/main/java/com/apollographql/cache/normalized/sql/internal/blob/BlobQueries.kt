/*
 * Reads and writes the blobs table, where each row pairs a string key with a byte array. Reads
 * return lazy Query objects whose mapper turns cursor columns 0 and 1 into the caller's type, and
 * the Blobs overloads supply the default mapping. Each write runs its statement and then calls
 * notifyQueries for "blobs". That reaches the listeners the inner query classes register on the
 * table, so live queries re-run after any change.
 */
package com.apollographql.cache.normalized.sql.internal.blob

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

internal class BlobQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Nothing runs until the returned Query is executed, and a null key or blob column throws at the
   * non-null assertion.
   */
  public fun <T : Any> recordForKey(key: String, mapper: (key: String, blob: ByteArray) -> T): Query<T> =
      RecordForKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun recordForKey(key: String): Query<Blobs> = recordForKey(key) { key_, blob ->
    Blobs(
      key_,
      blob
    )
  }

  public fun <T : Any> recordsForKeys(key: Collection<String>, mapper: (key: String, blob: ByteArray) -> T): Query<T> =
      RecordsForKeysQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun recordsForKeys(key: Collection<String>): Query<Blobs> = recordsForKeys(key) { key_, blob ->
    Blobs(
      key_,
      blob
    )
  }

  /**
   * SELECT * relies on the table listing key before blob, since the mapper reads both columns by
   * position.
   */
  public fun <T : Any> selectRecords(mapper: (key: String, blob: ByteArray) -> T): Query<T> = Query(-149757051, arrayOf("blobs"), driver, "blob.sq", "selectRecords", "SELECT * FROM blobs") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun selectRecords(): Query<Blobs> = selectRecords { key, blob ->
    Blobs(
      key,
      blob
    )
  }

  /**
   * SQLite changes() counts the rows touched by the most recent INSERT, UPDATE or DELETE on the
   * same connection, so run it right after a write, e.g. after delete to learn whether the key
   * existed.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-1657689118, driver, "blob.sq", "changes", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(key: String, blob: ByteArray) {
    driver.execute(-706913862, """INSERT INTO blobs (key, blob) VALUES (?,?)""", 2) {
      bindString(0, key)
      bindBytes(1, blob)
    }
    // Notification comes after the statement, so listeners re-read data that already includes this
    // insert.
    notifyQueries(-706913862) { emit ->
      emit("blobs")
    }
  }

  /**
   * Arguments come blob first and key second, matching the order of the placeholders in the SQL.
   */
  public fun update(blob: ByteArray, key: String) {
    driver.execute(-361967670, """UPDATE blobs SET blob=? WHERE key=?""", 2) {
      bindBytes(0, blob)
      bindString(1, key)
    }
    notifyQueries(-361967670) { emit ->
      emit("blobs")
    }
  }

  public fun delete(key: String) {
    driver.execute(-858579796, """DELETE FROM blobs WHERE key=?""", 1) {
      bindString(0, key)
    }
    notifyQueries(-858579796) { emit ->
      emit("blobs")
    }
  }

  public fun deleteRecords(key: Collection<String>) {
    // createArguments builds one placeholder per key, e.g. three keys give (?,?,?), bound below at
    // indexes 0, 1 and 2.
    val keyIndexes = createArguments(count = key.size)
    // The identifier is null because the SQL text changes with the number of keys, so no single
    // fixed statement fits every call.
    driver.execute(null, """DELETE FROM blobs WHERE key IN $keyIndexes""", key.size) {
      key.forEachIndexed { index, key_ ->
          bindString(index, key_)
      }
    }
    notifyQueries(-1077985290) { emit ->
      emit("blobs")
    }
  }

  /**
   * pattern is a LIKE pattern and escape the escape character used in it.
   */
  public fun deleteRecordsWithKeyMatching(pattern: String, escape: String) {
    // With escape "\" the pattern "user\_%" deletes only keys starting with "user_", because the
    // escaped underscore is matched literally instead of as any one character.
    driver.execute(488147968, """DELETE FROM blobs WHERE key LIKE ? ESCAPE ?""", 2) {
      bindString(0, pattern)
      bindString(1, escape)
    }
    notifyQueries(488147968) { emit ->
      emit("blobs")
    }
  }

  public fun deleteAll() {
    driver.execute(-1420389035, """DELETE FROM blobs""", 0)
    notifyQueries(-1420389035) { emit ->
      emit("blobs")
    }
  }

  private inner class RecordForKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on "blobs" means a write from any method in this class marks this query as
     * changed.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("blobs", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("blobs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1957176008, """SELECT key, blob FROM blobs WHERE key=?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "blob.sq:recordForKey"
  }

  private inner class RecordsForKeysQuery<out T : Any>(
    public val key: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("blobs", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("blobs", listener = listener)
    }

    /**
     * The placeholder list is rebuilt on each execution from the current size of the key
     * collection.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val keyIndexes = createArguments(count = key.size)
      return driver.executeQuery(null, """SELECT key, blob FROM blobs WHERE key IN $keyIndexes""", mapper, key.size) {
        key.forEachIndexed { index, key_ ->
          bindString(index, key_)
        }
      }
    }

    override fun toString(): String = "blob.sq:recordsForKeys"
  }
}
