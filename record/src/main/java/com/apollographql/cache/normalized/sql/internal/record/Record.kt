package com.apollographql.cache.normalized.sql.internal.record

/**
 * A cached record.
 */
public data class Record(
  val key: String,
  val chunk_index: Long,
  val record: ByteArray,
  val updated_date: Long,
)
