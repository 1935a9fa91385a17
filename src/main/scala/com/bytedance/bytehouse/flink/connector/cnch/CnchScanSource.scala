/*
 * Reads a table once, as a bounded Flink source. The enumerator counts the matching rows, cuts
 * that count into offset/limit splits and hands them out one per request. Each reader asks for a
 * split when it starts and again after each finished split, runs one query per split on a server
 * statement opened just for it, and emits the rows it built. The enumerator's checkpoint is the
 * list of splits not yet handed out. Splits travel between tasks as pairs of longs.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.{util => ju}

import scala.collection.JavaConverters._
import scala.collection.mutable

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.{StringOps, Using}
import com.bytedance.bytehouse.flink.connector.clickhouse.source.reader.{AbstractClickHouseSplitReader, RichClickHouseRecordV2}
import com.bytedance.bytehouse.flink.connector.cnch.CnchScanSource._
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import org.apache.flink.api.connector.source._
import org.apache.flink.api.java.typeutils.ResultTypeQueryable
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.connector.source.SourceOutput
import org.apache.flink.connector.base.source.reader.{RecordEmitter, SingleThreadMultiplexSourceReaderBase}
import org.apache.flink.core.io.SimpleVersionedSerializer
import org.apache.flink.table.data.RowData
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType

/**
 * A bounded scan of a table (its rows that meet `scan.filter-condition`), in splits of at most
 * `scan.max-split-size` rows, each read by `sqlScanTable` in the order of all its columns. The
 * fields must be the table's columns, in the table's order.
 */
final class CnchScanSource(config: CnchConfig, fieldNames: Array[String], fieldTypes: Array[DataType])
  extends Source[RowData, CnchScanSplit, ju.List[CnchScanSplit]] with ResultTypeQueryable[RowData] {

  override def getBoundedness: Boundedness = Boundedness.BOUNDED

  override def getProducedType: TypeInformation[RowData] =
    InternalTypeInfo.of(RowType.of(fieldTypes.map(_.getLogicalType), fieldNames))

  override def createEnumerator(ctx: SplitEnumeratorContext[CnchScanSplit]): SplitEnumerator[CnchScanSplit, ju.List[CnchScanSplit]] = {
    // The count uses the same `filterCondition` as the split queries, so the offsets index the
    // same filtered rows; the statement is opened and closed just for this query.
    val numRows = withStatement(config) { stmt =>
      val rs = stmt.executeQuery(ClickHouseSqlUtils.sqlSelect(config.tableName, "count(*)", config.filterCondition))
      rs.next()
      rs.getLong(1)
    }
    // Example: 2,500,000 matching rows with a split size of 1,000,000 give (0, 1000000), (1000000,
    // 1000000) and (2000000, 1000000), so the last limit overshoots the count. A count of 0 gives
    // no splits, and every request is then answered with no more splits.
    val splits = (0L until numRows by config.scanMaxSplitSize).map(CnchScanSplit(_, config.scanMaxSplitSize))
    new Enumerator(ctx, splits.asJava)
  }

  /**
   * A restore starts from the splits the checkpoint held and does not count again.
   */
  override def restoreEnumerator(ctx: SplitEnumeratorContext[CnchScanSplit], splits: ju.List[CnchScanSplit]): SplitEnumerator[CnchScanSplit, ju.List[CnchScanSplit]] =
    new Enumerator(ctx, splits)

  override def createReader(ctx: SourceReaderContext): SourceReader[RowData, CnchScanSplit] =
    new SingleThreadMultiplexSourceReaderBase[RichClickHouseRecordV2, RowData, CnchScanSplit, CnchScanSplit](
      () => new CnchSplitReader(config, fieldNames, fieldTypes), Emitter, ctx.getConfiguration, ctx) {
      // Readers pull work: one request at start and another each time splits finish, so splits go
      // to readers as they free up.
      override def start(): Unit = context.sendSplitRequest()
      override protected def onSplitFinished(finished: ju.Map[String, CnchScanSplit]): Unit = context.sendSplitRequest()
      // A split is its own state and reading never moves its offset, so a split restored after a
      // partial read is read again in full.
      override protected def initializedState(split: CnchScanSplit): CnchScanSplit = split
      override protected def toSplitType(splitId: String, split: CnchScanSplit): CnchScanSplit = split
    }

  override def getSplitSerializer: SimpleVersionedSerializer[CnchScanSplit] = SplitSerializer

  override def getEnumeratorCheckpointSerializer: SimpleVersionedSerializer[ju.List[CnchScanSplit]] = SplitsSerializer
}

object CnchScanSource {

  /** The `limit` rows from `offset` on. */
  final case class CnchScanSplit(offset: Long, limit: Long) extends SourceSplit {
    /**
     * The id joins offset and limit, e.g. "2000000+1000000"; records carry it as their `splitId`.
     */
    override def splitId(): String = s"$offset+$limit"
  }

  /**
   * Opens a server statement, runs `f` on the java.sql.Statement it yields, and releases the
   * statement through `Using.resource` once `f` returns or throws.
   */
  def withStatement[T](config: CnchConfig)(f: java.sql.Statement => T): T =
    Using.resource(CnchUtils.getServerJdbcStatement(None, CnchJdbc.Config.by(config)))(_.op(_ => ())(s => f(s())))

  /** Hands the splits out one at a time, to the readers that ask. */
  final class Enumerator(ctx: SplitEnumeratorContext[CnchScanSplit], splits: ju.List[CnchScanSplit])
    extends SplitEnumerator[CnchScanSplit, ju.List[CnchScanSplit]] {
    /**
     * A FIFO queue, so splits go out in offset order, and splits that are given back wait behind
     * the rest.
     */
    private val remaining = mutable.Queue(splits.asScala: _*)
    override def start(): Unit = ()
    override def handleSplitRequest(subtask: Int, host: String): Unit =
      // When the queue is empty, the requesting subtask is told to stop instead of being left
      // waiting.
      if (remaining.nonEmpty) ctx.assignSplit(remaining.dequeue(), subtask) else ctx.signalNoMoreSplits(subtask)
    /**
     * Splits of a failed reader go to the back of the queue and are read again from their offset.
     */
    override def addSplitsBack(splits: ju.List[CnchScanSplit], subtask: Int): Unit = remaining ++= splits.asScala
    override def addReader(subtask: Int): Unit = ()
    /**
     * A copy, so later dequeues leave the snapshot unchanged; splits already assigned are not in
     * it.
     */
    override def snapshotState(checkpointId: Long): ju.List[CnchScanSplit] = new ju.ArrayList(remaining.asJava)
    override def close(): Unit = ()
  }

  final class CnchSplitReader(config: CnchConfig, fieldNames: Array[String], fieldTypes: Array[DataType])
    extends AbstractClickHouseSplitReader[CnchConfig, CnchScanSplit](config) {
    /**
     * One row constructor per reader, reused for every row of every split.
     */
    private val rows = new ResultSetRowDataConstructor(fieldNames, fieldTypes)
    override protected def read(split: CnchScanSplit): Seq[RichClickHouseRecordV2] = withStatement(config) { stmt =>
      // Columns are listed in field order, back-quoted where not already, matching the order the
      // constructor was given its field types.
      val sql = ClickHouseSqlUtils.sqlScanTable(config.tableName, fieldNames.map(_.backQuotedIfNot).mkString(", "),
        config.filterCondition, split.offset, split.limit)
      Using.resource(stmt.executeQuery(sql)) { rs =>
        // The iterator is lazy; `toVector` runs the loop while the result set is still open,
        // building each row from the cursor's current position. The whole split, up to
        // `split.limit` rows, is held in memory.
        Iterator.continually(rs.next()).takeWhile(identity).map(_ => RichClickHouseRecordV2(split.splitId, rows.constructInsert(rs))).toVector
      }
    }
  }

  object Emitter extends RecordEmitter[RichClickHouseRecordV2, RowData, CnchScanSplit] {
    override def emitRecord(record: RichClickHouseRecordV2, output: SourceOutput[RowData], split: CnchScanSplit): Unit =
      // Only the row goes downstream; the split id the record carries is dropped.
      output.collect(record.rowData)
  }

  object SplitSerializer extends SimpleVersionedSerializer[CnchScanSplit] {
    override def getVersion: Int = 1
    /**
     * Written as a one-element list, so a single split and a checkpointed list share one byte
     * layout.
     */
    override def serialize(split: CnchScanSplit): Array[Byte] = SplitsSerializer.serialize(ju.Collections.singletonList(split))
    override def deserialize(version: Int, bytes: Array[Byte]): CnchScanSplit = SplitsSerializer.deserialize(version, bytes).get(0)
  }

  /** A list of splits: its size, then the offset and limit of each. */
  object SplitsSerializer extends SimpleVersionedSerializer[ju.List[CnchScanSplit]] {
    override def getVersion: Int = 1
    override def serialize(splits: ju.List[CnchScanSplit]): Array[Byte] = {
      val bytes = new ByteArrayOutputStream()
      val out = new DataOutputStream(bytes)
      // Layout: an int count, then two longs per split; e.g. one split (0, 1000000) takes 4 + 16 =
      // 20 bytes.
      out.writeInt(splits.size)
      splits.asScala.foreach { s => out.writeLong(s.offset); out.writeLong(s.limit) }
      out.flush()
      bytes.toByteArray
    }
    override def deserialize(version: Int, bytes: Array[Byte]): ju.List[CnchScanSplit] = {
      val in = new DataInputStream(new ByteArrayInputStream(bytes))
      // `Vector.fill` evaluates its element once per split, and the two reads run left to right,
      // so each split gets its offset then its limit in the order `serialize` wrote them.
      Vector.fill(in.readInt())(CnchScanSplit(in.readLong(), in.readLong())).asJava
    }
  }
}
