/*
 * Extensions on BlobDatabase's class reference return the Schema object and wrap a driver in
 * BlobDatabaseImpl, so callers get a BlobDatabase without naming the implementation class.
 */
@file:JvmName("BlobDatabaseImplKt")

package com.apollographql.cache.normalized.sql.internal.blob.normalizedcachesqliteincubating

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.apollographql.cache.normalized.sql.internal.blob.BlobDatabase
import kotlin.reflect.KClass

internal val KClass<BlobDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = BlobDatabaseImpl.Schema

internal fun KClass<BlobDatabase>.newInstance(driver: SqlDriver): BlobDatabase =
    BlobDatabaseImpl(driver)
