/*
 * Base for split readers that emit RichClickHouseRecordV2 records from splits of type S, taking a
 * ClickHouse configuration of type A at construction.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import org.apache.flink.api.connector.source.SourceSplit

import com.bytedance.bytehouse.flink.api.connector.source.reader.AbstractSplitReader
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike

abstract class AbstractClickHouseSplitReader[A <: ClickHouseConfigLike, S <: SourceSplit](config: A)
    extends AbstractSplitReader[RichClickHouseRecordV2, S]
