/*
 * Turns rows that arrive in several shapes into Flink GenericRowData tagged with a RowKind, all
 * checked against one ResolvedSchema. The shapes are positional arrays, Java collections or Scala
 * sequences, name/value pairs or maps, JDBC result sets, and Debezium or Canal JSON change events.
 * The class does no conversion itself; each overload forwards to the delegate for its input shape.
 * The companion builds instances from names and types, a ClickHouse table schema, Flink columns,
 * or name/type tuples. On serialization an instance is swapped for a Columns record, and on
 * deserialization that record is rebuilt through the names-and-types factory.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.flink.table.cdc.canal.CanalJsonEvent
import com.bytedance.bytehouse.flink.table.cdc.debezium.DebeziumJsonEvent
import com.bytedance.bytehouse.flink.table.catalog.ClickHouseToFlinkTableDataTypeAdapter
import com.bytedance.bytehouse.flink.table.catalog.ResolvedSchemaBuilder
import com.bytedance.bytehouse.flink.table.catalog.ResolvedSchemaBuilder.FromTuples
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchemaOps
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind

import java.sql.ResultSet
import java.util
import scala.collection.Iterable
import scala.collection.JavaConverters._

/**
 * A facade that hands each input shape to its own delegate built from the same schema. Every
 * delegate is a transient lazy val, so it is never serialized, is built only on first use, and is
 * rebuilt from schema after deserialization. Flink's ResolvedSchema is not serializable, so the
 * constructor travels as its columns' names and types, and comes back with them as physical
 * columns.
 */
final class RowDataConstructor(val schema: ResolvedSchema) extends Serializable {
  /**
   * Java serialization calls this in place of writing the object. Only column names and types go
   * into the record, so a primary key or watermark in the original schema is dropped on the round
   * trip.
   */
  private def writeReplace(): AnyRef =
    RowDataConstructor.Columns(schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray)

  /**
   * Counts every column in the schema, not only physical ones, so it matches the widths the
   * delegates are built for.
   */
  def getArity: Int = schema.getColumnCount

  @transient
  private lazy val ordered = OrderedRowDataConstructor(schema)
  /**
   * Array elements are matched to columns by the positional delegate. How many rows the
   * Array-returning overloads yield is left to that delegate.
   */
  def construct(rowKind: RowKind, data: Array[_]): GenericRowData = ordered.construct(rowKind, data)
  def construct(data: Array[_]): Array[GenericRowData] = ordered.construct(data)
  def constructUpdate(data: Array[_]): Array[GenericRowData] = ordered.constructUpdate(data)
  def constructInsert(data: Array[_]): GenericRowData = ordered.constructInsert(data)
  def constructUpdateBefore(data: Array[_]): GenericRowData = ordered.constructUpdateBefore(data)
  def constructUpdateAfter(data: Array[_]): GenericRowData = ordered.constructUpdateAfter(data)
  def constructDelete(data: Array[_]): GenericRowData = ordered.constructDelete(data)

  @transient
  private lazy val fromSeq = SequencedRowDataConstructor(schema)
  /**
   * Java collections and Scala sequences share one delegate, so whichever overload is used first
   * builds it for both.
   */
  def construct(rowKind: RowKind, data: util.Collection[_ <: AnyRef]): GenericRowData =
    fromSeq.construct(rowKind, data)
  def construct(data: util.Collection[_ <: AnyRef]): Array[GenericRowData] =
    fromSeq.construct(data)
  def constructUpdate(data: util.Collection[_ <: AnyRef]): Array[GenericRowData] =
    fromSeq.constructUpdate(data)
  def constructInsert(data: util.Collection[_ <: AnyRef]): GenericRowData =
    fromSeq.constructInsert(data)
  def constructUpdateBefore(data: util.Collection[_ <: AnyRef]): GenericRowData =
    fromSeq.constructUpdateBefore(data)
  def constructUpdateAfter(data: util.Collection[_ <: AnyRef]): GenericRowData =
    fromSeq.constructUpdateAfter(data)
  def constructDelete(data: util.Collection[_ <: AnyRef]): GenericRowData =
    fromSeq.constructDelete(data)
  def construct(rowKind: RowKind, data: Seq[_ <: AnyRef]): GenericRowData =
    fromSeq.construct(rowKind, data)
  def construct(data: Seq[_ <: AnyRef]): Array[GenericRowData] =
    fromSeq.construct(data)
  def constructUpdate(data: Seq[_ <: AnyRef]): Array[GenericRowData] =
    fromSeq.constructUpdate(data)
  def constructInsert(data: Seq[_ <: AnyRef]): GenericRowData =
    fromSeq.constructInsert(data)
  def constructUpdateBefore(data: Seq[_ <: AnyRef]): GenericRowData =
    fromSeq.constructUpdateBefore(data)
  def constructUpdateAfter(data: Seq[_ <: AnyRef]): GenericRowData =
    fromSeq.constructUpdateAfter(data)
  def constructDelete(data: Seq[_ <: AnyRef]): GenericRowData =
    fromSeq.constructDelete(data)

  @transient
  private lazy val named = NamedRowDataConstructor(schema)
  /**
   * A Scala Map[String, _] is an Iterable of pairs, so it resolves to these overloads;
   * java.util.Map goes to the overloads below, on the same delegate.
   */
  def construct(rowKind: RowKind, data: Iterable[(String, Any)]): GenericRowData = named.construct(rowKind, data)
  def construct(data: Iterable[(String, Any)]): Array[GenericRowData] = named.construct(data)
  def constructUpdate(data: Iterable[(String, Any)]): Array[GenericRowData] = named.constructUpdate(data)
  def constructInsert(data: Iterable[(String, Any)]): GenericRowData = named.constructInsert(data)
  def constructUpdateBefore(data: Iterable[(String, Any)]): GenericRowData = named.constructUpdateBefore(data)
  def constructUpdateAfter(data: Iterable[(String, Any)]): GenericRowData = named.constructUpdateAfter(data)
  def constructDelete(data: Iterable[(String, Any)]): GenericRowData = named.constructDelete(data)
  def construct(rowKind: RowKind, data: util.Map[String, AnyRef]): GenericRowData = named.construct(rowKind, data)
  def construct(data: util.Map[String, AnyRef]): Array[GenericRowData] = named.construct(data)
  def constructUpdate(data: util.Map[String, AnyRef]): Array[GenericRowData] = named.constructUpdate(data)
  def constructInsert(data: util.Map[String, AnyRef]): GenericRowData = named.constructInsert(data)
  def constructUpdateBefore(data: util.Map[String, AnyRef]): GenericRowData = named.constructUpdateBefore(data)
  def constructUpdateAfter(data: util.Map[String, AnyRef]): GenericRowData = named.constructUpdateAfter(data)
  def constructDelete(data: util.Map[String, AnyRef]): GenericRowData = named.constructDelete(data)

  @transient
  private lazy val fromResultSet = ResultSetRowDataConstructor(schema)
  /**
   * The ResultSet is handed over as is; this class does not move its cursor.
   */
  def construct(rowKind: RowKind, data: ResultSet): GenericRowData = fromResultSet.construct(rowKind, data)
  def construct(data: ResultSet): Array[GenericRowData] = fromResultSet.construct(data)
  def constructUpdate(data: ResultSet): Array[GenericRowData] = fromResultSet.constructUpdate(data)
  def constructInsert(data: ResultSet): GenericRowData = fromResultSet.constructInsert(data)
  def constructUpdateBefore(data: ResultSet): GenericRowData = fromResultSet.constructUpdateBefore(data)
  def constructUpdateAfter(data: ResultSet): GenericRowData = fromResultSet.constructUpdateAfter(data)
  def constructDelete(data: ResultSet): GenericRowData = fromResultSet.constructDelete(data)

  @transient
  private lazy val fromDebeziumJson = DebeziumJsonRowDataConstructor(schema)
  def construct(data: DebeziumJsonEvent): Array[GenericRowData] = fromDebeziumJson.construct(data)
  /**
   * This is named apart from construct because the Canal variant also takes a String, and one
   * construct(String) could not tell the two formats apart.
   */
  def constructFromDebeziumJson(json: String): Array[GenericRowData] = fromDebeziumJson.construct(json)

  @transient
  private lazy val fromCanalJson = CanalJsonRowDataConstructor(schema)
  def construct(data: CanalJsonEvent): Array[GenericRowData] = fromCanalJson.construct(data)
  def constructFromCanalJson(json: String): Array[GenericRowData] = fromCanalJson.construct(json)
}

/**
 * Every factory below ends in the primary constructor, so each instance starts with no delegates
 * built.
 */
object RowDataConstructor {
  /** The serialized form of a constructor. */
  private final case class Columns(names: Array[String], types: Array[DataType]) {
    /**
     * Rebuilds through the names-and-types factory, so the length check runs again on deserialized
     * data. The result is a fresh instance whose lazy delegates are empty.
     */
    private def readResolve(): AnyRef = RowDataConstructor(names, types)
  }

  def apply(schema: ResolvedSchema): RowDataConstructor = new RowDataConstructor(schema)

  def apply(fieldNames: Array[String], fieldTypes: Array[DataType]): RowDataConstructor = {
    // A mismatch throws IllegalArgumentException before any schema is built. For example, three
    // names and two types fail here.
    require(
      fieldNames.length == fieldTypes.length,
      s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})"
    )
    // ResolvedSchema.physical makes every column physical, with no primary key or watermark.
    new RowDataConstructor(ResolvedSchema.physical(fieldNames, fieldTypes))
  }

  // Fields are named positionally as _c0, _c1, ...
  def apply(fieldTypes: Array[DataType]): RowDataConstructor =
    // Given [INT, STRING], this passes names [_c0, _c1] on to the checked factory.
    apply(fieldTypes.indices.map(i => s"_c$i").toArray, fieldTypes)

  /**
   * ClickHouse column types are mapped one by one to Flink types, keeping column order. Any length
   * mismatch between names and types is caught by the check in the factory it calls.
   */
  def apply(schema: BasicTableSchema): RowDataConstructor =
    RowDataConstructor(
      schema.columnNames.toArray,
      schema
        .columnTypes
        .map(ClickHouseToFlinkTableDataTypeAdapter.adapt)
        .toArray
    )

  /**
   * ResolvedSchema.of keeps the columns exactly as given, so computed or metadata columns stay in
   * the schema, unlike the names-and-types path.
   */
  def apply(columns: util.List[Column]): RowDataConstructor = new RowDataConstructor(ResolvedSchema.of(columns))
  /**
   * The separate first parameter makes at least one field required at compile time. The tuples are
   * resolved in the order written.
   */
  def apply(field: (String, DataType), moreFields: (String, DataType)*): RowDataConstructor =
    new RowDataConstructor(ResolvedSchemaBuilder.build(FromTuples(field +: moreFields)))
}
