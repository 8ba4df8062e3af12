/*
 * Holds one row read from record storage: its key, its chunk index and the raw record bytes.
 */
package com.apollographql.cache.normalized.sql.internal.record

public data class SelectRecordsFrom(
  val key: String,
  val chunk_index: Long,
  val record: ByteArray,
)
