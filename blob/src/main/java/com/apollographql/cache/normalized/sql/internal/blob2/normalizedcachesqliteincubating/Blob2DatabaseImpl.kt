/*
 * Defines the blob2 SQLite layout and the database object bound to one driver. Schema.create makes
 * a blobs table keyed by text key, holding a blob and a nullable date. Migrate has no steps
 * because version 1 is the only layout. Transactions from TransacterImpl and the blob2Queries
 * statements both run on the driver given to the constructor.
 */
package com.apollographql.cache.normalized.sql.internal.blob2.normalizedcachesqliteincubating

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.blob2.Blob2Database
import com.apollographql.cache.normalized.sql.internal.blob2.Blob2Queries

internal class Blob2DatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
    Blob2Database {
  public override val blob2Queries: Blob2Queries = Blob2Queries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The trailing 0 is the parameter count, as this statement binds no values.
      driver.execute(null,
          """
          |CREATE TABLE blobs (
          |  key TEXT NOT NULL PRIMARY KEY,
          |  blob BLOB NOT NULL,
          |  date INTEGER
          |) WITHOUT ROWID
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Version 1 is the first layout, so there is no step to run.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
