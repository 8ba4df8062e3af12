/*
 * Publishes a fixed version string as a top-level constant.
 */
package com.apollographql.cache.normalized.sql

import kotlin.jvm.JvmField

/**
 * Java callers read this as a static field, with no getter.
 */
@JvmField
val VERSION = "1.0.2"
