package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.catalog.ResolvedSchema

object RowKindUtils {

  /**
   * How a sink writes rows: plain inserts, or upserts by the table's primary key.
   */
  sealed abstract class SinkMode(val name: String) extends Serializable {
    override def toString: String = name
  }

  object SinkMode {

    case object Insert extends SinkMode("INSERT")

    sealed class Upsert private[SinkMode] (name: String) extends SinkMode(name)

    object Upsert extends Upsert("UPSERT")

    /** An upsert that writes a deleted row's non-key columns as null. */
    sealed class UpsertWithDeleteToNull private () extends Upsert("UPSERT_WITH_DELETE_TO_NULL")

    object UpsertWithDeleteToNull extends UpsertWithDeleteToNull

    def isUpsert(mode: SinkMode): Boolean = mode.isInstanceOf[Upsert]

    /**
     * Matches the name ignoring case; an unknown name throws IllegalArgumentException. Without a
     * primary key there is nothing to upsert by, so every mode sinks as Insert.
     */
    def apply(name: String, schema: ResolvedSchema): SinkMode = {
      val mode = Seq(Insert, Upsert, UpsertWithDeleteToNull)
        .find(_.name.equalsIgnoreCase(name))
        .getOrElse(throw new IllegalArgumentException(s"Unknown sink mode: $name"))
      if (schema.getPrimaryKey.isPresent) mode else Insert
    }
  }
}
