/*
 * Row returned when reading records for a given set of keys.
 */
package com.apollographql.cache.normalized.sql.internal.record

data class SelectRecords(
  val key: String,
  val record: ByteArray,
)
