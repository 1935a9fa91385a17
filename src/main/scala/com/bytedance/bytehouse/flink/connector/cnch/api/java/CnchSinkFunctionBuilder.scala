/*
 * Builds Flink sink functions that write RowData rows into a table named by a database and a table
 * name, in either insert or upsert mode. Each builder holds a schema and a CnchConfig, and copy
 * makes a new builder of the same kind from changed values. buildSinkFunction first creates a
 * shard output format from the schema's columns. It then wraps that format in a sink function
 * chosen by the config's sink strategy.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.RowData

import scala.collection.JavaConverters._
import com.bytedance.bytehouse.commons.Preconditions
import com.bytedance.bytehouse.flink.connector.cnch._

object CnchSinkFunctionBuilder {

  /**
   * Schema with no columns, used by the name-only constructors, so the output format gets empty
   * name and type arrays unless the builder is given another schema.
   */
  final val dummyTableSchema: ResolvedSchema = ResolvedSchema.of(List.empty[Column].asJava)
  /**
   * Both names must pass Preconditions.checkNonBlank before the config is created.
   */
  private def baseCnchConfig(database: String, tableName: String) =
    new CnchConfig(Preconditions.checkNonBlank(database), Preconditions.checkNonBlank(tableName))

  //noinspection TypeAnnotation
  final class Insert(
    override protected val schema: ResolvedSchema,
    override protected val config: CnchConfig
  ) extends CnchSinkFunctionBuilderLike[RowData, Insert] {
    def this(database: String, tableName: String) =
      // isUpsert = false is what separates this config from the one Upsert builds from the same
      // names.
      this(dummyTableSchema, baseCnchConfig(database, tableName).copy(isUpsert = false))

    override protected def copy(newSchema: ResolvedSchema, newConfig: CnchConfig): Insert =
      new Insert(newSchema, newConfig)

    /**
     * Names and types both come from the same schema in its column order, so index i of each array
     * describes the same column.
     */
    override protected def createOutputFormat(): CnchShardOutputFormat.Insert[RowData] =
      new CnchShardOutputFormat.Insert[RowData](
        config,
        schema.getColumnNames.asScala.toArray,
        schema.getColumnDataTypes.asScala.toArray,
        TypeInformation.of(classOf[RowData])
      )

    override protected def buildSinkFunction(): CnchSinkFunction[RowData] = {
      val outputFormat = createOutputFormat()
      // AtLeastOnce wraps the format in the plain insert sink, while ExactlyOnceTransaction wraps
      // it in the transactional sink.
      config.typedSinkStrategy match {
        case CnchSinkStrategies.AtLeastOnce =>
          new CnchSinkFunction.Insert[RowData](outputFormat)
        case CnchSinkStrategies.ExactlyOnceTransaction =>
          new CnchExactlyOnceTransactionSinkFunction(outputFormat)
      }
    }
  }

  //noinspection TypeAnnotation
  final class Upsert(
    override protected val schema: ResolvedSchema,
    override protected val config: CnchConfig
  ) extends CnchSinkFunctionBuilderLike[RowData, Upsert] {

    def this(database: String, tableName: String) =
      // The same base config as Insert, except that isUpsert is set to true.
      this(dummyTableSchema, baseCnchConfig(database, tableName).copy(isUpsert = true))

    override protected def copy(newSchema: ResolvedSchema, newConfig: CnchConfig): Upsert =
      new Upsert(newSchema, newConfig)

    override protected def createOutputFormat(): CnchShardOutputFormat.Upsert[RowData] =
      new CnchShardOutputFormat.Upsert[RowData](
        config,
        schema.getColumnNames.asScala.toArray,
        schema.getColumnDataTypes.asScala.toArray,
        TypeInformation.of(classOf[RowData])
      )
    override protected def buildSinkFunction(): CnchSinkFunction[RowData] = {
      val outputFormat = createOutputFormat()
      config.typedSinkStrategy match {
        case CnchSinkStrategies.AtLeastOnce =>
          new CnchSinkFunction.Upsert[RowData](outputFormat)
        case CnchSinkStrategies.ExactlyOnceTransaction => ???
      }
    }

    /**
     * Lazy, so getSinkMode reads the schema only when the implicit is first needed, not when the
     * builder is constructed.
     */
    private implicit lazy val sinkMode: SinkMode = config.getSinkMode(schema)
  }

}
