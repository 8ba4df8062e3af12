/*
 * Holds one cache row: its key, serialized record bytes and update time.
 */
package com.apollographql.cache.normalized.sql.internal.record

data class Record(
  val key: String,
  val record: ByteArray,
  val updated_date: Long,
)
