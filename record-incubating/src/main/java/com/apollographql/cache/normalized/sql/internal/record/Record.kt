package com.apollographql.cache.normalized.sql.internal.record

/**
 * One row of the record table. updated_date is the order trimByUpdatedDate deletes in.
 */
data class Record(
  val key: kotlin.String,
  val record: kotlin.ByteArray,
  val updated_date: kotlin.Long,
)
