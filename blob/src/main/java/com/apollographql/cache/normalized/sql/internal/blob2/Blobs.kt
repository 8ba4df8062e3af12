/*
 * Full row of the blobs table, returned by selectRecords, with a nullable date.
 */
package com.apollographql.cache.normalized.sql.internal.blob2

public data class Blobs(
  public val key: String,
  public val blob: ByteArray,
  public val date: Long?,
)
