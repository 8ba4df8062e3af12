package com.apollographql.cache.normalized.sql.internal.record

/**
 * A row from selectRecords: key and record, with no updated_date.
 */
data class SelectRecords(
  val key: kotlin.String,
  val record: kotlin.ByteArray,
)
