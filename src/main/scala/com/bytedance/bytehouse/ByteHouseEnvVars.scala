package com.bytedance.bytehouse

import com.bytedance.bytehouse.commons.EnvVar

/**
 * Environment variables that point the connector at a CNCH server and carry its credentials.
 */
object ByteHouseEnvVars {
  val envCnchServerAddress = new EnvVar("CNCH_SERVER_ADDRESS")
  val envCnchServerK8sServiceName = new EnvVar("CNCH_SERVER_K8S_SERVICE_NAME")
  val envCnchWorkerVw = new EnvVar("CNCH_WORKER_VW")
  val envCnchUsername = new EnvVar("CNCH_USERNAME")
  val envCnchPassword = new EnvVar("CNCH_PASSWORD")
}
