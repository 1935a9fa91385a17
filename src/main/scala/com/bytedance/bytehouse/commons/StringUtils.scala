/*
 * Colored log tags and a helper that picks the singular or plural form of a noun.
 */
package com.bytedance.bytehouse.commons

import fansi.Color._
import fansi.Str

object StringUtils {

  final val InfoTag: Str    = Blue("[INFO]")
  final val WarningTag: Str = LightYellow("[WARN]")
  final val ErrorTag: Str   = Red("[ERROR]")
  final val SuccessTag: Str = Green("[SUCCESS]")
  final val FailureTag: Str = Red("[FAILURE]")

  def formatNoun(amount: Int, unit: String, pluralSuffix: String = "s", singularSuffix: String = ""): String =
    // Only amounts above one take the plural, so 2 gives "2 files" while 1 and 0 give "1 file" and
    // "0 file".
    s"$amount $unit${if (amount > 1) pluralSuffix else singularSuffix}"

}
