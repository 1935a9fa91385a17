/*
 * Exception type for unsupported DDL, carrying a message.
 */
package com.bytedance.bytehouse.sql

object SqlExceptions {

  final class UnsupportedDdlException(message: String) extends UnsupportedOperationException(message)
}
