/*
 * Defines the SQLite database that stores cache entries as one blob per text key. The
 * implementation builds BlobQueries on the given driver and gets transaction handling from
 * TransacterImpl. Schema creates the table on a new database and upgrades older ones. migrate runs
 * the schema steps in ranges split at each callback's version, so every callback sees the schema
 * as it was at that version.
 */
package com.apollographql.cache.normalized.sql.internal.blob.normalizedcachesqliteincubating

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.blob.BlobDatabase
import com.apollographql.cache.normalized.sql.internal.blob.BlobQueries

internal class BlobDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
    BlobDatabase {
  public override val blobQueries: BlobQueries = BlobQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 2

    // WITHOUT ROWID stores rows directly under the text primary key rather than under a hidden
    // integer row id.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null,
          """
          |CREATE TABLE blobs (
          |  key TEXT NOT NULL PRIMARY KEY,
          |  blob BLOB NOT NULL
          |) WITHOUT ROWID
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Any upgrade that starts at version 1 or below deletes the old records table and its data,
      // then creates blobs.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "DROP TABLE IF EXISTS records", 0)

        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS blobs (
            |  key TEXT NOT NULL PRIMARY KEY,
            |  blob BLOB NOT NULL
            |) WITHOUT ROWID
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Callbacks outside oldVersion ≤ afterVersion < newVersion are skipped; for example, going
      // from 1 to 2 with a callback at 1 runs migrateInternal(1, 2) and then the callback, which
      // leaves lastVersion at 2, so the final step does not run.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }.sortedBy {
          it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
