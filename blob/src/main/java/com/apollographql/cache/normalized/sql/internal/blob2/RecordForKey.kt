/*
 * Key and blob pair from the recordForKey lookup, without the date.
 */
package com.apollographql.cache.normalized.sql.internal.blob2

public data class RecordForKey(
  public val key: String,
  public val blob: ByteArray,
)
