/*
 * Adds extensions on SqlRecordDatabase's class that return SqlRecordDatabaseImpl's schema and wrap
 * a given SqlDriver in a new SqlRecordDatabaseImpl.
 */
@file:JvmName("SqlRecordDatabaseImplKt")

package com.apollographql.cache.normalized.sql.internal.record.normalizedcachesqliteincubating

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.record.SqlRecordDatabase
import kotlin.reflect.KClass

/**
 * The schema's results are QueryResult.Value, so its operations complete synchronously.
 */
internal fun KClass<SqlRecordDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> =
    SqlRecordDatabaseImpl.Schema

internal fun KClass<SqlRecordDatabase>.newInstance(driver: SqlDriver): SqlRecordDatabase =
    SqlRecordDatabaseImpl(driver)
