package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.catalog.{Column, ResolvedSchema, UniqueConstraint}

import java.util.Collections
import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

object Implicits {

  implicit class FlinkBasicTableSchemaOps(val schema: BasicTableSchema) extends AnyVal {

    /** Each column, in the table's order, as a physical Flink column of the adapted type. */
    def toFlinkPhysicalColumn: ListMap[String, Column] =
      schema.map { case (name, dataType) => name -> (Column.physical(name, ClickHouseToFlinkTableDataTypeAdapter.adapt(dataType)): Column) }

    /**
     * The physical columns with the given columns as the primary key; no key columns give no key.
     * A key that is not a column fails with IllegalArgumentException.
     */
    def toSchemaWithPrimaryKey(uniqueKeys: Seq[String]): ResolvedSchema = {
      val columns = toFlinkPhysicalColumn
      uniqueKeys.foreach(key => require(columns.contains(key), s"Key column `$key` not found in [${columns.keys.mkString(", ")}]"))
      val primaryKey =
        if (uniqueKeys.isEmpty) None.orNull
        else UniqueConstraint.primaryKey(s"PK_${uniqueKeys.mkString("_")}", uniqueKeys.asJava)
      new ResolvedSchema(columns.values.toList.asJava, Collections.emptyList(), primaryKey)
    }
  }
}
