package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import org.apache.flink.table.data.RowData

/** A row read from a table, with the split it was read from. */
final case class RichClickHouseRecordV2(splitId: String, rowData: RowData)
