/*
 * Extensions on the SqlRecordDatabase class reference hand out the schema and build instances
 * without naming the implementation type.
 */
package com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqlite

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.record.SqlRecordDatabase
import kotlin.reflect.KClass

internal val KClass<SqlRecordDatabase>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
  get() = SqlRecordDatabaseImpl.Schema

/**
 * Each call builds a new instance on the given driver.
 */
internal fun KClass<SqlRecordDatabase>.newInstance(driver: SqlDriver): SqlRecordDatabase =
    SqlRecordDatabaseImpl(
      driver = driver,
    )
