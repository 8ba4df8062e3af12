/*
 * Holds one blobs row; equals and hashCode compare the byte array by reference.
 */
package com.apollographql.cache.normalized.sql.internal.blob

public data class Blobs(
  public val key: String,
  public val blob: ByteArray,
)
