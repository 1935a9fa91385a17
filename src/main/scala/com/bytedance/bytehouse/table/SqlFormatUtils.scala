package com.bytedance.bytehouse.table

import com.bytedance.bytehouse.commons._

trait SqlFormatUtils {

  implicit final class SqlLinesOps(private val lines: Seq[String]) {
    /** Indents every line of every element by `numSpaces` spaces. */
    def withIndent(numSpaces: Int): Seq[String] = lines.map(_.withIndent(numSpaces))
  }
}
