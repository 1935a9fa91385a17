/*
 * Turns JSqlParser column definitions into the package's own column metadata, pairing the column
 * name with a type string rebuilt from the parsed type and its arguments plus the raw column-spec
 * tokens; the keyed variant also derives KeyConstraints from those same tokens.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.DataTypeAdapter
import com.bytedance.bytehouse.commons.ChainingOps
import net.sf.jsqlparser.statement.create.table.ColumnDefinition

import scala.collection.JavaConverters.asScalaBufferConverter

object JSqlUtils {

  import ChainingOps._
  private type ColumnDefinition = net.sf.jsqlparser.statement.create.table.ColumnDefinition // the package's own outranks the import in 2.12

  case class ColumnMetadata(colName: String, colDef: com.bytedance.bytehouse.sql.ColumnDefinition)

  case class ColumnMetadataWithKeys(colName: String, colDef: com.bytedance.bytehouse.sql.ColumnDefinition, keys: KeyConstraints)

  def getColMetadata(colDef: ColumnDefinition)(implicit dataTypeAdapter: DataTypeAdapter[String, String]): ColumnMetadata = {
    val constraintTokens = colDef.getColumnSpecs.asScala
    ColumnMetadata(colDef.getColumnName, com.bytedance.bytehouse.sql.ColumnDefinition(getDataType(colDef), constraintTokens))
  }

  def getColMetadataWithKeys(colDef: ColumnDefinition)(implicit dataTypeAdapter: DataTypeAdapter[String, String]): ColumnMetadataWithKeys = {
    // A null spec list fails the type pattern and falls to the empty case, so KeyConstraints and
    // the definition always get a sequence.
    val constraintTokens = colDef.getColumnSpecs.asScala pipe {
      case ls: Seq[String] => ls
      case _ => Seq.empty
    }
    ColumnMetadataWithKeys(
      colDef.getColumnName,
      com.bytedance.bytehouse.sql.ColumnDefinition(getDataType(colDef), constraintTokens),
      KeyConstraints(constraintTokens)
    )
  }

  private def getDataType(colDef: ColumnDefinition): String = colDef.getColDataType pipe { cdt =>
    // For type DECIMAL with arguments 10 and 2 this yields "DECIMAL(10, 2)"; a null argument list
    // yields just "DECIMAL", while a non-null empty list yields "DECIMAL()".
    val cdtArgs = Option(cdt.getArgumentsStringList).map(_.asScala.mkString(", ")).getOrElse("")
    Option(cdt.getArgumentsStringList).map(_ => s"${cdt.getDataType}($cdtArgs)").getOrElse(cdt.getDataType)
  }

}
