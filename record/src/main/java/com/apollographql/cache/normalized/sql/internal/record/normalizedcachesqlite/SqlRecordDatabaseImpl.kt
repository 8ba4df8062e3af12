/*
 * Implements the SQLite-backed record database. The class wraps a driver in a suspending
 * transacter and exposes record queries built on that same driver. Its Schema object either
 * creates the version 5 record table directly or upgrades an older database step by step. During
 * an upgrade, the schema pauses after each caller-supplied AfterVersion callback, so each callback
 * sees the schema exactly as it stood at that version.
 */
package com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqlite

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.record.RecordQueries
import com.apollographql.cache.normalized.sql.internal.record.SqlRecordDatabase

internal class SqlRecordDatabaseImpl(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver),
    SqlRecordDatabase {
  /**
   * Uses the same driver as the transacter, so these queries run inside transactions opened on
   * this database.
   */
  override val recordQueries: RecordQueries = RecordQueries(driver)

  public object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
    // Raising this needs a matching step in migrateInternal, and create must produce that step's
    // end state.
    override val version: Long
      get() = 5

    // Builds the version 5 layout in one go: a plain table plus a separate unique index on (key,
    // chunk_index), the same result migrateInternal reaches from version 4.
    override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      driver.execute(
          identifier = null,
          sql =
          """
        |CREATE TABLE record (
        |  key TEXT NOT NULL,
        |  chunk_index INTEGER NOT NULL,
        |  record BLOB NOT NULL,
        |  updated_date INTEGER NOT NULL
        |)
            """.trimMargin(),
          parameters = 0,
      ).await()
      driver.execute(
          identifier = null,
          sql = "CREATE UNIQUE INDEX record_pk ON record(key, chunk_index)",
          parameters = 0,
      ).await()
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // Example with oldVersion 2, newVersion 5 and one callback at 3: the filter keeps it (range
      // 2..4), migrates 2 to 4, runs the callback, sets lastVersion to 4, then migrates 4 to 5.
      var lastVersion = oldVersion
      callbacks.filter {
        it.afterVersion in oldVersion..(newVersion - 1)
      }.sortedBy {
        it.afterVersion
      }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1).await()
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the steps after the last callback, or the whole upgrade when no callback falls in
      // range.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion).await()
      }
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // Each block runs only when the range crosses its version, so steps apply in ascending
      // order. Each step drops the previous table, so stored rows are discarded.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(
            identifier = null,
            sql = "DROP TABLE IF EXISTS records",
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql =
            """
        |CREATE TABLE IF NOT EXISTS blobs (
        |  key TEXT NOT NULL PRIMARY KEY,
        |  blob BLOB NOT NULL
        |) WITHOUT ROWID
            """.trimMargin(),
            parameters = 0,
        ).await()
      }
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(
            identifier = null,
            sql = "DROP TABLE IF EXISTS blobs",
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql =
            """
        |CREATE TABLE IF NOT EXISTS record (
        |  key TEXT NOT NULL,
        |  record BLOB NOT NULL,
        |  updated_date INTEGER NOT NULL,
        |  PRIMARY KEY (key) ON CONFLICT REPLACE
        |)
        |WITHOUT ROWID
            """.trimMargin(),
            parameters = 0,
        ).await()
      }
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(
            identifier = null,
            sql = "DROP TABLE IF EXISTS record",
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql =
            """
        |CREATE TABLE record (
        |  key TEXT NOT NULL,
        |  chunk_index INTEGER NOT NULL,
        |  record BLOB NOT NULL,
        |  updated_date INTEGER NOT NULL,
        |  PRIMARY KEY (key, chunk_index) ON CONFLICT REPLACE
        |)
        |WITHOUT ROWID
            """.trimMargin(),
            parameters = 0,
        ).await()
      }
      // Replaces the WITHOUT ROWID table with a rowid table and a unique index, dropping the ON
      // CONFLICT REPLACE clause.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(
            identifier = null,
            sql = "DROP TABLE IF EXISTS record",
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql =
            """
        |CREATE TABLE record (
        |  key TEXT NOT NULL,
        |  chunk_index INTEGER NOT NULL,
        |  record BLOB NOT NULL,
        |  updated_date INTEGER NOT NULL
        |)
            """.trimMargin(),
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql = "CREATE UNIQUE INDEX record_pk ON record(key, chunk_index)",
            parameters = 0,
        ).await()
      }
    }
  }
}
