/*
 * Extension methods a table factory uses on its context and configuration: reading the resolved
 * schema, validating the table options and turning a ReadableConfig into an internal config type.
 * That type is chosen by an implicit ClickHouseConfigCommonOptions instance, and this object
 * supplies the one for CnchConfig.
 */
package com.bytedance.bytehouse.flink.table.factories

import com.bytedance.bytehouse.commons.Implicits.TryOps
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigCommonOptions
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchConfigOptions, ConfigOptionsLike}
import org.apache.flink.configuration.ReadableConfig
import org.apache.flink.table.api.ValidationException
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.factories.{DynamicTableFactory, FactoryUtil}

object Implicits {

  implicit class ContextOps(val ctx: DynamicTableFactory.Context) extends AnyVal {

    def schema: ResolvedSchema = ctx.getCatalogTable.getResolvedSchema

    /**
     * The table's options, once Flink has found every required option and no unknown one, and
     * `options` has checked how they go together.
     */
    def validatedConfigOf(factory: DynamicTableFactory, options: ConfigOptionsLike): ReadableConfig = {
      val helper = FactoryUtil.createTableFactoryHelper(factory, ctx)
      // Runs first, so missing or unknown options fail here before options.validate checks how
      // they combine.
      helper.validate()
      // A failed check's exception becomes a ValidationException with the same message and the
      // original as its cause.
      options.validate(helper.getOptions).getOrElseThrow(ex => new ValidationException(ex.getMessage, ex))
    }
  }

  implicit class ReadableConfigOps(val config: ReadableConfig) extends AnyVal {
    /**
     * With this object's implicits imported, toInternal[CnchConfig] finds cnchConfigOptions.
     */
    def toInternal[T](implicit options: ClickHouseConfigCommonOptions[T]): T = options.toInternalConfig(config)
  }

  implicit val cnchConfigOptions: ClickHouseConfigCommonOptions[CnchConfig] = CnchConfigOptions
}
