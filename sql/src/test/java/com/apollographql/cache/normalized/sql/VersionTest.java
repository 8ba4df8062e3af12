/*
 * Checks that Java can read VersionKt.VERSION as a static field holding the expected text.
 */
package com.apollographql.cache.normalized.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionTest {
  @Test
  void versionIsAStaticField() {
    assertEquals("1.0.2", VersionKt.VERSION);
  }
}
