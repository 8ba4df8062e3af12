package com.apollographql.cache.normalized.sql.internal.record

/**
 * A row from selectRecords. Data class equality compares record by array reference.
 */
public data class SelectRecords(
  val key: String,
  val chunk_index: Long,
  val record: ByteArray,
)
