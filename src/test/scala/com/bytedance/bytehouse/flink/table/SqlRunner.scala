package com.bytedance.bytehouse.flink.table

import java.nio.file.{Files, Paths}

import org.apache.flink.table.api.{EnvironmentSettings, TableEnvironment}

/**
 * The host's part of the SQL start: runs each statement (ending with ';') of the script named by
 * the first argument in a local Flink, prints what comes back and waits for its job to end.
 */
object SqlRunner {
  def main(args: Array[String]): Unit = {
    val tableEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode())
    new String(Files.readAllBytes(Paths.get(args(0))), "UTF-8").split(";").map(_.trim).filter(_.nonEmpty).foreach { sql =>
      println(s"> $sql")
      val result = tableEnv.executeSql(sql)
      result.print()
      result.getJobClient.ifPresent(_.getJobExecutionResult.get())
    }
  }
}
