/*
 * Entry point to the blob database: Schema describes the tables to create, and calling the
 * companion with a SqlDriver builds an instance whose blobQueries run the statements on them.
 */
package com.apollographql.cache.normalized.sql.internal.blob

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.blob.normalizedcachesqliteincubating.newInstance
import com.apollographql.cache.normalized.sql.internal.blob.normalizedcachesqliteincubating.schema

internal interface BlobDatabase : Transacter {
  val blobQueries: BlobQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = BlobDatabase::class.schema

    operator fun invoke(driver: SqlDriver): BlobDatabase = BlobDatabase::class.newInstance(driver)
  }
}
