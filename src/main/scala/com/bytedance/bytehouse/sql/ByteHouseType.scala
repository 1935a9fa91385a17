package com.bytedance.bytehouse.sql

/** The ByteHouse variant a DDL is translated for. */
sealed trait ByteHouseType extends Product with Serializable

object ByteHouseType {
  /** Cloud data warehouse: one CnchMergeTree table. */
  case object CDW extends ByteHouseType

  /** Community edition: a local table on each node of a cluster and a distributed table over them. */
  case object CE extends ByteHouseType
}
