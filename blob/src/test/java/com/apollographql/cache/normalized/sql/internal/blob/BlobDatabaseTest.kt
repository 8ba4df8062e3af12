/*
 * Exercises BlobDatabase on in-memory SQLite: schema creation, migration from version 1,
 * single-row writes, reads by key and in bulk, LIKE-based deletes, and rollback plus change
 * listeners. Each test calls Schema.create, or builds an old layout by hand, before touching
 * queries, since a fresh in-memory driver holds no tables.
 */
package com.apollographql.cache.normalized.sql.internal.blob

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/**
 * Lists table names from sqlite_master in name order; the !! means a NULL name would throw.
 */
private fun tables(driver: SqlDriver): List<String> = driver.executeQuery(null,
    "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", { cursor ->
  QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0)!!) })
}, 0).value

class BlobDatabaseTest {
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  private val queries = BlobDatabase(driver).blobQueries

  /**
   * Renders rows as key=blob text and sorts them, so assertions do not depend on the order SQL
   * returns rows in.
   */
  private fun entries(query: Query<Blobs>) = query.executeAsList().map { "${it.key}=${it.blob.decodeToString()}" }.sorted()

  @Test
  fun createAndMigrateFromVersion1() {
    BlobDatabase.Schema.create(driver)
    assertEquals(listOf("blobs"), tables(driver))

    val old = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    old.execute(null, "CREATE TABLE records (key TEXT, record BLOB)", 0)
    var tablesSeenByCallback = listOf<String>()
    // The callback sees only blobs, which shows the 1-to-2 step dropped records and created blobs
    // before a callback registered after version 1 ran.
    BlobDatabase.Schema.migrate(old, 1, 2, AfterVersion(1) { tablesSeenByCallback = tables(it) })
    assertEquals(listOf("blobs"), tablesSeenByCallback)
    BlobDatabase(old).blobQueries.insert("k", "v".encodeToByteArray())
    assertEquals(listOf("k=v"), entries(BlobDatabase(old).blobQueries.selectRecords()))
  }

  @Test
  fun insertUpdateDelete() {
    BlobDatabase.Schema.create(driver)
    queries.insert("a", "1".encodeToByteArray())
    // update takes the new blob first and the key second; changes() then reports the one row it
    // touched.
    queries.update("2".encodeToByteArray(), "a")
    assertEquals(1, queries.changes().executeAsOne())
    assertEquals("2", queries.recordForKey("a").executeAsOne().blob.decodeToString())
    queries.delete("a")
    assertNull(queries.recordForKey("a").executeAsOneOrNull())
  }

  @Test
  fun readByKeysAndAll() {
    BlobDatabase.Schema.create(driver)
    listOf("a", "b", "c").forEach { queries.insert(it, it.encodeToByteArray()) }
    // The missing key yields no row and no error.
    assertEquals(listOf("a=a", "c=c"), entries(queries.recordsForKeys(listOf("a", "c", "missing"))))
    assertEquals(listOf("a=a", "b=b", "c=c"), entries(queries.selectRecords()))
  }

  @Test
  fun bulkDeletes() {
    BlobDatabase.Schema.create(driver)
    listOf("a", "b", "x_1", "xy1", "x%2", "xz2").forEach { queries.insert(it, it.encodeToByteArray()) }
    queries.deleteRecords(listOf("a", "b"))
    // With backslash as escape, x\_% matches only keys starting with a literal x_, so x_1 goes and
    // xy1 stays; the next pattern matches exactly x%2, so xz2 stays.
    queries.deleteRecordsWithKeyMatching("x\\_%", "\\")
    queries.deleteRecordsWithKeyMatching("x\\%2", "\\")
    assertEquals(listOf("xy1=xy1", "xz2=xz2"), entries(queries.selectRecords()))
    queries.deleteAll()
    assertEquals(listOf(), entries(queries.selectRecords()))
  }

  @Test
  fun failedTransactionRollsBackAndListenersAreTold() {
    BlobDatabase.Schema.create(driver)
    assertFailsWith<IllegalStateException> {
      queries.transaction {
        queries.insert("a", "1".encodeToByteArray())
        // error throws IllegalStateException, which aborts the transaction so the insert is rolled
        // back.
        error("abort")
      }
    }
    assertNull(queries.recordForKey("a").executeAsOneOrNull())

    var told = 0
    // A plain insert outside any transaction notifies this recordForKey listener exactly once.
    queries.recordForKey("a").addListener { told++ }
    queries.insert("a", "1".encodeToByteArray())
    assertEquals(1, told)
  }
}
