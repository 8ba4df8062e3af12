/*
 * Entry point for the record database: Schema comes from the getSchema extension,
 * SqlRecordDatabase(driver) builds an instance through newInstance, and recordQueries exposes the
 * statements on the record table.
 */
package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqliteincubating.getSchema
import com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqliteincubating.newInstance

interface SqlRecordDatabase : Transacter {
  val recordQueries: RecordQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = SqlRecordDatabase::class.getSchema()

    operator fun invoke(driver: SqlDriver): SqlRecordDatabase =
        SqlRecordDatabase::class.newInstance(driver)
  }
}
