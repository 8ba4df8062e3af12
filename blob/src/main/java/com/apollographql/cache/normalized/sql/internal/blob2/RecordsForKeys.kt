package com.apollographql.cache.normalized.sql.internal.blob2

/**
 * A row from recordsForKeys: key and blob, without date; blob equality is by reference.
 */
public data class RecordsForKeys(
  public val key: String,
  public val blob: ByteArray,
)
