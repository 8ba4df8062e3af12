/*
 * Wraps a record database that also runs suspending transactions; the companion builds one from a
 * SqlDriver through newInstance and exposes the schema that sets up its tables.
 */
package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqlite.newInstance
import com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqlite.schema

internal interface SqlRecordDatabase : SuspendingTransacter {
  val recordQueries: RecordQueries

  companion object {
    operator fun invoke(
      driver: SqlDriver,
    ): SqlRecordDatabase = SqlRecordDatabase::class.newInstance(driver)

    /**
     * The schema's operations return QueryResult.AsyncValue, so callers must await them rather
     * than read a result directly.
     */
    val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
      get() = SqlRecordDatabase::class.schema
  }
}
