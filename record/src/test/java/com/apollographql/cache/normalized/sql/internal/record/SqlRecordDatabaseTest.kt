package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class SqlRecordDatabaseTest {
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  private val queries = SqlRecordDatabase(driver).recordQueries

  private fun column(driver: SqlDriver, sql: String): List<String> = driver.executeQuery(null, sql, { cursor ->
    QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0)!!) })
  }, 0).value

  /**
   * Schema.create returns a QueryResult, awaited here so the tables exist before a test goes on.
   */
  private suspend fun created() = SqlRecordDatabase.Schema.create(driver).await()

  private suspend fun insert(vararg rows: Triple<String, Long, Long>) =
      rows.forEach { (key, chunk, date) -> queries.insertOrUpdateRecord(key, chunk, "$key$chunk".encodeToByteArray(), date) }

  /**
   * Lists key plus chunk for up to 100 rows in the order selectAllRecords returns them, without
   * sorting.
   */
  private fun all() = queries.selectAllRecords(100, 0).executeAsList().map { "${it.key}${it.chunk_index}" }

  @Test
  fun createAndMigrate() = runBlocking {
    created()
    assertEquals(listOf("record_pk"), column(driver, "SELECT name FROM sqlite_master WHERE type = 'index'"))

    val v4 = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    v4.execute(null, "CREATE TABLE record (key TEXT NOT NULL, chunk_index INTEGER NOT NULL, record BLOB NOT NULL, " +
        "updated_date INTEGER NOT NULL, PRIMARY KEY (key, chunk_index) ON CONFLICT REPLACE) WITHOUT ROWID", 0)
    var indexesSeenByCallback = listOf<String>()
    // The callback after version 4 already sees record_pk, so the 4-to-5 step runs before it;
    // afterwards no table is declared WITHOUT ROWID.
    SqlRecordDatabase.Schema.migrate(v4, 4, 5, AfterVersion(4) {
      indexesSeenByCallback = column(it, "SELECT name FROM sqlite_master WHERE type = 'index'")
    }).await()
    assertEquals(listOf("record_pk"), indexesSeenByCallback)
    assertEquals(listOf("0"), column(v4, "SELECT count(*) FROM sqlite_master WHERE sql LIKE '%WITHOUT ROWID%'"))

    val v1 = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    v1.execute(null, "CREATE TABLE records (key TEXT, record BLOB)", 0)
    // Going from 1 straight to 5 leaves only the record table and record_pk; the old records table
    // is gone.
    SqlRecordDatabase.Schema.migrate(v1, 1, 5).await()
    assertEquals(listOf("record", "record_pk"), column(v1, "SELECT name FROM sqlite_master ORDER BY name"))
  }

  @Test
  fun insertOrUpdateReplacesAndATransactionCommitsOrRollsBack() = runBlocking {
    created()
    assertEquals(1, queries.insertOrUpdateRecord("a", 0, "old".encodeToByteArray(), 1))
    // The same key and chunk index replaces the row, so only dup is read back.
    queries.insertOrUpdateRecord("a", 0, "dup".encodeToByteArray(), 2)
    assertEquals(listOf("dup"), queries.selectRecords(listOf("a")).executeAsList().map { it.record.decodeToString() })
    queries.transaction {
      queries.deleteRecordByKey("a")
      queries.insertOrUpdateRecord("a", 0, "new".encodeToByteArray(), 2)
    }
    assertEquals(listOf("new"), queries.selectRecords(listOf("a")).executeAsList().map { it.record.decodeToString() })

    // deleteRecordByKey inside the failing transaction is rolled back, so the row still counts.
    assertFailsWith<IllegalStateException> {
      queries.transaction {
        queries.deleteRecordByKey("a")
        error("abort")
      }
    }
    assertEquals(1, queries.count().executeAsOne())
  }

  @Test
  fun reads() = runBlocking {
    created()
    insert(Triple("b", 1, 1), Triple("a", 1, 1), Triple("b", 0, 1), Triple("a", 0, 1), Triple("c", 0, 1))
    // Results come back ordered by key, then chunk index, whatever the order of the key list or of
    // the inserts.
    assertEquals(listOf("a0", "a1", "c0"), queries.selectRecords(listOf("c", "a")).executeAsList().map { "${it.key}${it.chunk_index}" })
    val pages = (0L..2L).map { page -> queries.selectAllRecords(2, page * 2).executeAsList().map { "${it.key}${it.chunk_index}" } }
    assertEquals(listOf(listOf("a0", "a1"), listOf("b0", "b1"), listOf("c0")), pages)
    // selectRecordsFrom("a", 0, 2) starts after the row (a, 0) and returns at most two rows,
    // crossing into key b.
    assertEquals(listOf("a1", "b0"), queries.selectRecordsFrom("a", 0, 2).executeAsList().map { "${it.key}${it.chunk_index}" })
    assertEquals(5, queries.count().executeAsOne())
  }

  @Test
  fun deletesAndTrim() = runBlocking {
    created()
    insert(Triple("a", 0, 1), Triple("a", 1, 9), Triple("b", 0, 2), Triple("c", 0, 3), Triple("d", 0, 4), Triple("e", 0, 5))
    // trimByUpdatedDate(1) returns 2 and removes both chunks of key a, even a1 with date 9, while
    // b0 at date 2 stays.
    assertEquals(2, queries.trimByUpdatedDate(1))
    assertEquals(listOf("b0", "c0", "d0", "e0"), all())
    assertEquals(2, queries.deleteRecords(listOf("b", "c")))
    assertEquals(2, queries.deleteAllRecords())
    assertEquals(0, queries.count().executeAsOne())
  }

  @Test
  fun setCacheSize() = runBlocking {
    created()
    queries.setCacheSize()
    // A negative cache_size is in kibibytes, so -8192 asks SQLite for about 8 MiB of page cache.
    assertEquals(listOf("-8192"), column(driver, "PRAGMA cache_size"))
  }
}
