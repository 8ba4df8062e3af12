/*
 * Checks Blob2Database writes, reads, count, trim and bulk deletes, including the nullable date
 * column, on an in-memory database whose schema is created as soon as the driver is built.
 */
package com.apollographql.cache.normalized.sql.internal.blob2

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals

class Blob2DatabaseTest {
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { Blob2Database.Schema.create(it) }
  private val queries = Blob2Database(driver).blob2Queries

  /**
   * Renders each row as key=blob@date, sorted; an empty blob shows as nothing between = and @.
   */
  private fun all() = queries.selectRecords().executeAsList().map { "${it.key}=${it.blob.decodeToString()}@${it.date}" }.sorted()

  @Test
  fun insertUpdateAndRead() {
    queries.insert("a", "1".encodeToByteArray(), 10)
    queries.insert("b", "2".encodeToByteArray(), null)
    // update takes blob, then date, then key; it also gives a date to the row inserted with none.
    queries.update("3".encodeToByteArray(), 30, "b")
    assertEquals(listOf("a=1@10", "b=3@30"), all())
    assertEquals("3", queries.recordForKey("b").executeAsOne().blob.decodeToString())
    assertEquals(listOf("a"), queries.recordsForKeys(listOf("a", "c")).executeAsList().map { it.key })
    assertEquals(2, queries.count().executeAsOne())
  }

  @Test
  fun trimAndBulkDeletes() {
    queries.insert("old", byteArrayOf(), 1)
    queries.insert("undated", byteArrayOf(), null)
    queries.insert("new", byteArrayOf(), 3)
    queries.insert("mid", byteArrayOf(), 2)
    // trim(2) leaves the two rows with the latest dates, mid@2 and new@3; old@1 and the undated
    // row are removed.
    queries.trim(2)
    assertEquals(listOf("mid=@2", "new=@3"), all())

    queries.insert("x_1", byteArrayOf(), 4)
    queries.insert("xy1", byteArrayOf(), 4)
    queries.deleteRecordsWithKeyMatching("x\\_%", "\\")
    queries.deleteRecords(listOf("mid"))
    assertEquals(listOf("new=@3", "xy1=@4"), all())
    queries.deleteAll()
    assertEquals(0, queries.count().executeAsOne())
  }
}
