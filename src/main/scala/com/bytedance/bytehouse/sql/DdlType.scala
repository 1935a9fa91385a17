/*
 * Classifies a DDL statement string into one of a fixed set of statement kinds by testing
 * case-insensitive prefix patterns; statements that match none are logged and mapped to NoOp, the
 * only kind whose isApplicable is false.
 */
package com.bytedance.bytehouse.sql

import org.apache.logging.log4j.{LogManager, Logger}

import scala.util.matching.Regex
import com.bytedance.bytehouse.commons.StringOps

sealed abstract class DdlType(val prefix: String, val isApplicable: Boolean = true) {
  // Case-insensitive match of a statement starting with this type's prefix
  @transient lazy val idPattern: Regex = s"^(?i)$prefix\\s+.+".r
}

object DdlType {

  @transient private lazy val log: Logger = LogManager.getLogger()

  /**
   * Each pattern is tried in turn, so a plain "CREATE TABLE t (a Int)" has no IF NOT EXISTS and
   * falls through to NoOp, while "drop table if exists t" gives DropTable.
   */
  def parse(ddl: String): DdlType =
    ddl match {
      case CreateTable.idPattern()   => CreateTable
      case AlterTable.idPattern()    => AlterTable
      case TruncateTable.idPattern() => TruncateTable
      case DropTable.idPattern()     => DropTable
      case RenameTable.idPattern()   => RenameTable
      case _ =>
        log.warn(s"Ignored DDL during parsing: ${ddl.flattenToSingleLine}")
        NoOp
    }

  case object CreateTable extends DdlType("CREATE TABLE IF NOT EXISTS")

  case object AlterTable extends DdlType("ALTER TABLE")

  case object TruncateTable extends DdlType("TRUNCATE TABLE")

  case object DropTable extends DdlType("DROP TABLE IF EXISTS")

  case object RenameTable extends DdlType("RENAME TABLE")

  case object NoOp extends DdlType("NO-OP", isApplicable = false)
}
