/*
 * Declares the blob2 database as a Transacter that exposes Blob2Queries. Its companion object lets
 * callers write Blob2Database.Schema and Blob2Database(driver), and both pass the work to the
 * schema and newInstance extensions on the interface's class reference.
 */
package com.apollographql.cache.normalized.sql.internal.blob2

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.blob2.normalizedcachesqliteincubating.newInstance
import com.apollographql.cache.normalized.sql.internal.blob2.normalizedcachesqliteincubating.schema

internal interface Blob2Database : Transacter {
  public val blob2Queries: Blob2Queries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = Blob2Database::class.schema

    public operator fun invoke(driver: SqlDriver): Blob2Database =
        Blob2Database::class.newInstance(driver)
  }
}
