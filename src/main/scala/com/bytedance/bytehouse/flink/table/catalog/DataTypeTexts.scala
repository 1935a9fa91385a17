package com.bytedance.bytehouse.flink.table.catalog

/**
 * Reads type text such as `Map(String, Array(Nullable(Decimal(10, 2))))` or `decimal(10,2)
 * unsigned`.
 */
private[bytehouse] object DataTypeTexts {

  /**
   * The name before the first parenthesis and the arguments inside it, split at the commas outside
   * nested parentheses and quotes: `DateTime64(3, 'UTC')` gives ("DateTime64", Seq("3", "'UTC'")),
   * and `String` gives ("String", Nil). Text after the closing parenthesis is dropped.
   */
  def nameAndArgs(text: String): (String, Seq[String]) = {
    val trimmed = text.trim
    val open = trimmed.indexOf('(')
    if (open < 0) (trimmed, Nil)
    else {
      val args = Seq.newBuilder[String]
      val current = new StringBuilder
      var depth = 0
      var quote: Option[Char] = None
      var i = open + 1
      var closed = false
      while (i < trimmed.length && !closed) {
        val c = trimmed.charAt(i)
        quote match {
          case Some(q) =>
            if (c == q) quote = None
            current += c
          case None => c match {
            case '\'' | '"' | '`' => quote = Some(c); current += c
            case '(' => depth += 1; current += c
            case ')' if depth == 0 => closed = true
            case ')' => depth -= 1; current += c
            case ',' if depth == 0 => args += current.toString.trim; current.clear()
            case _ => current += c
          }
        }
        i += 1
      }
      require(closed, s"Unbalanced parentheses in type: $text")
      if (current.toString.trim.nonEmpty) args += current.toString.trim
      (trimmed.substring(0, open).trim, args.result())
    }
  }
}
