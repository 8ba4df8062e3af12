/*
 * Row from the full-table read: a key and its record bytes.
 */
package com.apollographql.cache.normalized.sql.internal.record

data class SelectAllRecords(
  val key: String,
  val record: ByteArray,
)
