/*
 * Runnable walkthrough of the chunked record queries, where one key holds several rows told apart
 * by chunk index, each with its own bytes and updated date.
 */
package com.apollographql.cache.normalized.sql.internal.record

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlinx.coroutines.runBlocking

/**
 * Stores one record in two chunks and another in one on in-memory SQLite, reads them back by key
 * and in pages, trims the oldest, and prints what it got.
 */
fun main() = runBlocking {
  val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  // create returns a QueryResult that is awaited before any query uses the table.
  SqlRecordDatabase.Schema.create(driver).await()
  val queries = SqlRecordDatabase(driver).recordQueries
  queries.insertOrUpdateRecord("user:1", 0, "{\"name\":".encodeToByteArray(), 100)
  queries.insertOrUpdateRecord("user:1", 1, "\"Ada\"}".encodeToByteArray(), 100)
  queries.insertOrUpdateRecord("user:2", 0, "{\"name\":\"Alan\"}".encodeToByteArray(), 200)

  val user1 = queries.selectRecords(listOf("user:1")).executeAsList()
  // Joining the chunks in returned order rebuilds the JSON text, relying on rows coming back by
  // chunk index.
  println("user:1 by key: " + user1.joinToString("") { it.record.decodeToString() })
  var offset = 0L
  // Offset paging with limit 2: offsets 0, 2 and 3 return two, one and zero rows, and the empty
  // page ends the loop.
  while (true) {
    val page = queries.selectAllRecords(2, offset).executeAsList()
    if (page.isEmpty()) break
    println("page at $offset: " + page.joinToString { "${it.key}#${it.chunk_index}=${it.record.decodeToString()}" })
    offset += page.size
  }
  println("trimmed ${queries.trimByUpdatedDate(1)} chunks; left: " +
      queries.selectAllRecords(10, 0).executeAsList().joinToString { "${it.key}#${it.chunk_index}" })
}
