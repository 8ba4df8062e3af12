package com.apollographql.cache.normalized.sql.internal.record

/**
 * A row from selectAllRecords. Data class equality compares record by array reference.
 */
public data class SelectAllRecords(
  val key: String,
  val chunk_index: Long,
  val record: ByteArray,
)
