/*
 * Tests the version-3 record database on in-memory SQLite: creation, migration from version 2 with
 * a callback, key replacement on insert, reads, deletes, trimming by date and rollback. Each test
 * calls Schema.create first, since the in-memory driver starts with no tables.
 */
package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SqlRecordDatabaseTest {
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  private val queries = SqlRecordDatabase(driver).recordQueries

  /**
   * Returns the first column of every row as text; a NULL cell would throw at the !!.
   */
  private fun column(driver: SqlDriver, sql: String): List<String> = driver.executeQuery(null, sql, { cursor ->
    QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0)!!) })
  }, 0).value

  private fun all() = queries.selectAllRecords().executeAsList().map { "${it.key}=${it.record.decodeToString()}" }.sorted()

  /**
   * Stores each key with its own name as the blob, so all() shows key=key for every surviving row.
   */
  private fun insert(vararg keyAndDate: Pair<String, Long>) =
      keyAndDate.forEach { (key, date) -> queries.insertOrUpdateRecord(key, key.encodeToByteArray(), date) }

  @Test
  fun createAndMigrateFromVersion2() {
    SqlRecordDatabase.Schema.create(driver)
    assertEquals(listOf("record"), column(driver, "SELECT name FROM sqlite_master WHERE type = 'table'"))

    val old = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    old.execute(null, "CREATE TABLE blobs (key TEXT NOT NULL PRIMARY KEY, blob BLOB NOT NULL)", 0)
    var callbackRan = false
    // The callback is kept because 2 lies in the range from 2 up to 3; it runs after blobs has
    // been replaced by record.
    SqlRecordDatabase.Schema.migrate(old, 2, 3, AfterVersion(2) { callbackRan = true })
    assertEquals(true, callbackRan)
    assertEquals(listOf("record"), column(old, "SELECT name FROM sqlite_master WHERE type = 'table'"))
    SqlRecordDatabase(old).recordQueries.insertOrUpdateRecord("k", byteArrayOf(1), 1)
    assertEquals(1, SqlRecordDatabase(old).recordQueries.count().executeAsOne())
  }

  @Test
  fun insertOrUpdateReplacesTheKey() {
    SqlRecordDatabase.Schema.create(driver)
    queries.insertOrUpdateRecord("a", "old".encodeToByteArray(), 1)
    queries.insertOrUpdateRecord("a", "new".encodeToByteArray(), 2)
    // The replacing insert counts as one change, and the row now holds both the new blob and the
    // new date.
    assertEquals(1, queries.changes().executeAsOne())
    assertEquals(listOf("a=new"), all())
    assertEquals(listOf("2"), column(driver, "SELECT updated_date FROM record"))
  }

  @Test
  fun reads() {
    SqlRecordDatabase.Schema.create(driver)
    insert("a" to 1, "b" to 2, "c" to 3)
    // The missing key yields no row; keys are sorted because result order is not what this
    // asserts.
    assertEquals(listOf("a", "c"), queries.selectRecords(listOf("a", "c", "missing")).executeAsList().map { it.key }.sorted())
    assertEquals(listOf("a=a", "b=b", "c=c"), all())
    assertEquals(3, queries.count().executeAsOne())
  }

  @Test
  fun deletesAndTrim() {
    SqlRecordDatabase.Schema.create(driver)
    insert("new" to 9, "old" to 1, "mid" to 5, "gone" to 7)
    queries.deleteRecords(listOf("gone"))
    // With new@9, old@1 and mid@5 left, trimByUpdatedDate(2) removes old and mid and keeps only
    // the most recent row.
    queries.trimByUpdatedDate(2)
    assertEquals(listOf("new=new"), all())
    queries.deleteAllRecords()
    assertEquals(0, queries.count().executeAsOne())
  }

  @Test
  fun failedTransactionLeavesNoWrite() {
    SqlRecordDatabase.Schema.create(driver)
    assertFailsWith<IllegalStateException> {
      queries.transaction {
        insert("a" to 1)
        error("abort")
      }
    }
    assertEquals(0, queries.count().executeAsOne())
  }
}
