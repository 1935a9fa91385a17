/*
 * Holds names of ClickHouse system tables, result columns and fields read by queries, along with
 * the HTTP port and scheme used to build JDBC addresses. It also holds the bounds of the Date32
 * and DateTime64 ranges, given as epoch days, epoch seconds, Instants and Timestamps.
 */
package com.bytedance.bytehouse.clickhouse

import java.sql.Timestamp
import java.time.{Instant, LocalDate, LocalDateTime, LocalTime, ZoneOffset}

object ClickHouseConstants {
  final val ClickHouseHttpPort = 8123
  final val ClickHouseJdbcScheme = "clickhouse"

  final val SystemDatabase = "system"
  final val TablesTable = "tables"
  final val ClustersTable = "clusters"
  final val PartitionTable = "parts"

  final val ClusterIdField = "cluster"
  final val ShardNumberField = "shard_num"
  final val ShardCountField = "shard_count"
  final val ShardIpField = "ip"
  final val ShardPortField = "port"
  final val HostAddressField = "host_address"
  final val EniIp = "eni_ip"

  final val TablePartitionIdField = "_partition_id"

  final val ColumnsTable = "columns"
  final val PositionField = "position"

  final val CommonTableLocalType = "common_table_type=LOCAL"

  final val ShowDatabasesResultField = "name"

  final val ShowTablesResultField = "name"

  /**
   * A pair naming the DESCRIBE result's column-name field and column-type field.
   */
  final val DescribeTableResultField = "name" -> "type"

  final val ShowCreateTableResultField = "statement"

  /**
   * Epoch days count from 1970-01-01, so Date32Min is negative and Date32Max is positive.
   */
  final val Date32Min: Int = LocalDate.of(1925, 1, 1).toEpochDay.toInt
  final val Date32Max: Int = LocalDate.of(2283, 11, 11).toEpochDay.toInt
  final val DateTime64MinEpochSeconds: Long =
    LocalDateTime.of(LocalDate.of(1925, 1, 1), LocalTime.MIN).toEpochSecond(ZoneOffset.UTC)
  final val DateTime64MaxEpochSeconds: Long =
    // LocalTime.MAX ends at 23:59:59.999999999, but toEpochSecond drops the fraction, so the bound
    // is the last whole second of 2283-11-11 UTC.
    LocalDateTime.of(LocalDate.of(2283, 11, 11), LocalTime.MAX).toEpochSecond(ZoneOffset.UTC)

  final val DateTime64MinInstant: Instant = Instant.ofEpochSecond(DateTime64MinEpochSeconds)
  final val DateTime64MaxInstant: Instant = Instant.ofEpochSecond(DateTime64MaxEpochSeconds)

  /**
   * Both Timestamps come from whole-second Instants, so their nanosecond part is zero.
   */
  final val DateTime64MinTimestamp: Timestamp = Timestamp.from(DateTime64MinInstant)
  final val DateTime64MaxTimestamp: Timestamp = Timestamp.from(DateTime64MaxInstant)
}
