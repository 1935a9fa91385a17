package com.bytedance.bytehouse.commons

import scala.util.matching.Regex

object RegexUtils {

  /**
   * A name made of letters, digits and underscores that does not start with a digit and is not
   * called (no `(` follows it), so `toYYYYMM(d)` gives `d` only. A name inside a back-quoted name
   * matches too; one inside a single-quoted string does not (the lookahead asks for an even number
   * of quotes to the end).
   */
  final val matchVariableName: Regex = """\b[A-Za-z_]\w*\b(?!\s*\()(?=(?:[^']*'[^']*')*[^']*$)""".r
}
