/*
 * Defines the version-3 record layout and the database object that pairs transactions with
 * RecordQueries on one driver. Schema.create builds the record table directly, while migrate walks
 * older databases forward through ordered steps: versions up to 1 move to blobs, versions up to 2
 * move to record. Callbacks registered after a version run between those steps, so each one sees
 * the layout of the version it names plus one.
 */
package com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqliteincubating

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.record.RecordQueries
import com.apollographql.cache.normalized.sql.internal.record.SqlRecordDatabase

internal class SqlRecordDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
    SqlRecordDatabase {
  public override val recordQueries: RecordQueries = RecordQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 3

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // ON CONFLICT REPLACE makes an insert of an existing key replace the old row rather than
      // fail.
      driver.execute(null,
          """
          |CREATE TABLE record (
          |  key TEXT NOT NULL,
          |  record BLOB NOT NULL,
          |  updated_date INTEGER NOT NULL,
          |  PRIMARY KEY (key) ON CONFLICT REPLACE
          |)
          |WITHOUT ROWID
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Runs every step whose boundary lies between oldVersion and newVersion; from 1 to 3 it runs
    // both, creating blobs only to drop it again.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Tables are dropped rather than copied, so stored data is discarded.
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
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "DROP TABLE IF EXISTS blobs", 0)
        driver.execute(null,
            """
            |CREATE TABLE IF NOT EXISTS record (
            |  key TEXT NOT NULL,
            |  record BLOB NOT NULL,
            |  updated_date INTEGER NOT NULL,
            |  PRIMARY KEY (key) ON CONFLICT REPLACE
            |)
            |WITHOUT ROWID
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    // Example: from 2 to 3 with AfterVersion(2), the filter keeps the callback, migrateInternal(2,
    // 3) rebuilds record, the callback runs, lastVersion becomes 3 and the final step is skipped.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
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
