/*
 * Extensions on Blob2Database's class object that return Blob2DatabaseImpl.Schema and a new
 * Blob2DatabaseImpl on a given driver, so callers reach both without naming the internal class.
 */
@file:JvmName("Blob2DatabaseImplKt")

package com.apollographql.cache.normalized.sql.internal.blob2.normalizedcachesqliteincubating

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.blob2.Blob2Database
import kotlin.reflect.KClass

internal val KClass<Blob2Database>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = Blob2DatabaseImpl.Schema

internal fun KClass<Blob2Database>.newInstance(driver: SqlDriver): Blob2Database =
    Blob2DatabaseImpl(driver)
