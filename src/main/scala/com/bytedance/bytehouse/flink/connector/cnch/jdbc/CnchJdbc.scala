/*
 * Turns a CnchConfig into a JDBC connection Config holding the database, table, connection mode,
 * log levels and a map of driver settings keyed by names taken from SettingKey. Config.by builds
 * the settings in layers: a constant dialect, then timeout and batch settings, then credentials
 * chosen by route (direct, gateway on Volcano, or general gateway). Each gateway route tries an
 * API token first, then its own credential pair, then a service token with impersonation, and
 * throws when none is complete. A built Config can take worker or warehouse hints, and it offers a
 * masked copy of its settings for logging.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.ByteHouseEnvVars
import com.bytedance.bytehouse.cnch.CnchConnectable
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Properties.{PropertiesType, PropertiesTypeOps}
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc.DriverSettingKeyNames.{accessKey, apiKey, dialectType, enableQueryLevelProfiling, isSecure, isVolcano, maxExecutionTime, maxPartitionsPerInsertBlock, password, preferCnchCatalog, receiveTimeout, secretKey, sendTimeout, skipHistory, user}
import com.bytedance.bytehouse.jdbc.{JdbcConnectionMode, JdbcOctopus}
import com.bytedance.bytehouse.settings.SettingKey

import org.apache.logging.log4j.{Level, LogManager}

object CnchJdbc {

  /**
   * The username and password handles are read through get() as fallbacks when CnchConfig leaves
   * those credentials unset.
   */
  val envServerAddress = ByteHouseEnvVars.envCnchServerAddress
  val envServerK8sServiceName = ByteHouseEnvVars.envCnchServerK8sServiceName
  val envWorkerVirtualWarehouse = ByteHouseEnvVars.envCnchWorkerVw
  val envUsername = ByteHouseEnvVars.envCnchUsername
  val envPassword = ByteHouseEnvVars.envCnchPassword

  final case class Config(
    override val database: String,
    table: String,
    connectionMode: JdbcConnectionMode = CnchConnectable.ServerDirect,
    clusterName: Option[String] = None, // TODO: typify it
    gatewayHost: Option[String] = None,
    queryInfoLogLevel: Level = Level.DEBUG,
    override val jdbcLogLevel: Level = Level.INFO,
    override val properties: PropertiesType = PropertiesType.empty
  ) extends JdbcOctopus.Config(database, jdbcLogLevel, properties) {

    // credential values are masked
    override lazy val desensitizedProperties: PropertiesType = {
      // Credential values become "####" while their keys stay, so a logged map still shows which
      // credentials were supplied.
      properties.map { entry =>
        entry._1 match {
          // Backticks make each pattern compare against the imported value instead of binding a
          // fresh variable; the qualified serviceToken name is already a stable identifier, so it
          // needs none.
          case `password` | `accessKey` | `secretKey` | `apiKey` | DriverSettingKeyNames.serviceToken =>
            entry._1 -> "####"
          case _ =>
            entry
        }
      }
    }

    override def copyWith(newProps: PropertiesType): JdbcOctopus.Config = copy(properties = newProps)

    /**
     * Only WorkerDirect modes change. For example, WorkerDirect(None) with hint 3 and overwrite
     * false becomes WorkerDirect(Some(3)), while WorkerDirect(Some(1)) stays as it is unless
     * overwrite is true; any other mode returns this.
     */
    def withWorkerAssignHint(assignHint: Int, overwrite: Boolean): Config = {
      connectionMode match {
        case CnchConnectable.WorkerDirect(currentAssignHint)
            if overwrite || currentAssignHint.isEmpty => {
          copy(connectionMode = CnchConnectable.WorkerDirect(Some(assignHint)))
        }
        case _ => this
      }
    }

    /**
     * Only gateway modes take the index, and JdbcThroughGateway applies it; every other mode
     * returns this unchanged.
     */
    def withWarehouseSelectHint(idxHint: Int): Config = {
      connectionMode match {
        case throughGateway: GatewayConnectable.JdbcThroughGateway =>
          copy(connectionMode = throughGateway.withWarehouseSelectHint(idxHint))
        case _ => this
      }
    }

  }

  object Config {

    @transient
    private lazy val log = LogManager.getLogger

    /**
     * Prepended in by, so every route carries the dialect setting.
     */
    private val baseConstantProps: PropertiesType = PropertiesType(
      dialectType -> "CLICKHOUSE"
    )

    def by(cnchConfig: CnchConfig): Config = {
      // One query timeout feeds three settings in whole seconds; a 90-second timeout gives "90"
      // for send, receive and max execution time. The partition limit and custom settings are
      // added only when configured.
      val baseProps: PropertiesType = PropertiesType(
        sendTimeout -> cnchConfig.jdbcQueryTimeout.toSeconds.toString,
        receiveTimeout -> cnchConfig.jdbcQueryTimeout.toSeconds.toString,
        maxExecutionTime -> cnchConfig.jdbcQueryTimeout.toSeconds.toString
      ).addOptionalProp(maxPartitionsPerInsertBlock, cnchConfig.maxPartitionsPerBatch)
        .addOptionalProp("custom_settings", cnchConfig.jdbcCustomSettings)
      // Direct connections skip skipHistory; both gateway routes set it to the inverse of
      // logQueries, so logQueries true gives "false".
      val addonProps =
        if (!cnchConfig.isJdbcThroughGateway) directConnectionPropertiesBy(cnchConfig)
        else if (cnchConfig.isGatewayVolcano) gatewayVolcanoPropertiesBy(cnchConfig) ++ PropertiesType(
          skipHistory -> (!cnchConfig.logQueries).toString
        )
        else gatewayGeneralPropertiesBy(cnchConfig) ++ PropertiesType(
          skipHistory -> (!cnchConfig.logQueries).toString
        )

      Config(
        database = cnchConfig.database,
        table = cnchConfig.tableName,
        connectionMode = cnchConfig.jdbcConnectionMode,
        clusterName = cnchConfig.gatewayAccount,
        gatewayHost = cnchConfig.gatewayHost,
        queryInfoLogLevel = cnchConfig.typedQueryInfoLogLevel,
        jdbcLogLevel = cnchConfig.typedJdbcLogLevel,
        properties = baseConstantProps ++ baseProps ++ addonProps
      )
    }

    private def directConnectionPropertiesBy(cnchConfig: CnchConfig): PropertiesType = {
      val baseProps = PropertiesType(
        isSecure -> "false",
        preferCnchCatalog -> "1",
        enableQueryLevelProfiling -> "1",
        "enable_optimizer" -> "1"
      )

      // Values from CnchConfig take precedence over environment variables. A username found
      // without any password throws IllegalArgumentException rather than falling back.
      cnchConfig.username.orElse(envUsername.get()) match {
        case Some(username) =>
          cnchConfig.password.orElse(envPassword.get()).getOrElse(
            throw new IllegalArgumentException("Missing password")
          ) pipe { password =>
            PropertiesType(
              user -> username,
              DriverSettingKeyNames.password -> password
            ) ++ baseProps
          }

        // With no username from either source, a warning is logged and the fixed credentials below
        // are used instead of failing.
        case None =>
          log.warn("Missing username and password for direct JDBC connection, falling back to default")
          PropertiesType(
            user -> "example_user",
            DriverSettingKeyNames.password -> "<PASSWORD>"
          ) ++ baseProps
      }
    }

    private def gatewayGeneralPropertiesBy(cnchConfig: CnchConfig): PropertiesType = {
      val nonVolcanoProps = cnchConfig.gatewayVersion.associatedJdbcProps ++ PropertiesType(
        isVolcano -> "false",
        isSecure -> cnchConfig.isEnableSslRequired.toString
      )
      // The order of the orElse chain sets precedence: an API token wins even when account or
      // service-token values are also present, and later branches run only if earlier ones yield
      // None.
      cnchConfig.gatewayApiToken.map { apiToken =>
        nonVolcanoProps.addProp(DriverSettingKeyNames.apiKey, apiToken)
      }.orElse {
        cnchConfig.gatewayAccount.map { account =>
          nonVolcanoProps.addProp(DriverSettingKeyNames.account, account)
        }.map {
          // The account branch also merges in the direct-connection settings, including user and
          // password, so a "Missing password" error from there propagates instead of falling
          // through to the service-token branch.
          _ ++ directConnectionPropertiesBy(cnchConfig)
        }
      }.orElse {
        // All three of service token, impersonated account ID and user ID must be present, or the
        // branch yields None; the active role is added only when set.
        cnchConfig.gatewayServiceToken.flatMap { serviceToken =>
          cnchConfig.gatewayImpersonatedAccountID.flatMap { targetAccountID =>
            cnchConfig.gatewayImpersonatedUserID.map { targetUserID =>
              nonVolcanoProps.addProp(DriverSettingKeyNames.serviceToken, serviceToken)
                .addProp(DriverSettingKeyNames.targetAccountID, targetAccountID)
                .addProp(DriverSettingKeyNames.targetUserID, targetUserID)
                .addOptionalProp(DriverSettingKeyNames.targetRole, cnchConfig.gatewayImpersonatedUserActiveRole)
            }
          }
        }
      }.getOrElse {
        throw new IllegalArgumentException(
          "Missing API token, or account/username/password"
        )
      }
    }

    /**
     * Follows the same precedence as the general gateway path, but with an access key pair instead
     * of an account and with isVolcano set to "true".
     */
    private def gatewayVolcanoPropertiesBy(cnchConfig: CnchConfig): PropertiesType = {
      val volcanoProps = cnchConfig.gatewayVersion.associatedJdbcProps ++ PropertiesType(
        isVolcano -> "true",
        isSecure -> cnchConfig.isEnableSslRequired.toString
      )
      cnchConfig.gatewayApiToken.map { apiToken =>
        volcanoProps.addProp(DriverSettingKeyNames.apiKey, apiToken)
      }.orElse {
        // Both keys are needed; an access key ID without a secret key yields None and moves on to
        // the service-token branch.
        cnchConfig.gatewayAccessKeyId.flatMap { ak =>
          cnchConfig.gatewaySecretKey.map { sk =>
            volcanoProps.addProp(DriverSettingKeyNames.accessKey, ak)
              .addProp(DriverSettingKeyNames.secretKey, sk)
          }
        }
      }.orElse {
        cnchConfig.gatewayServiceToken.flatMap { serviceToken =>
          cnchConfig.gatewayImpersonatedAccountID.flatMap { targetAccountID =>
            cnchConfig.gatewayImpersonatedUserID.map { targetUserID =>
              volcanoProps.addProp(DriverSettingKeyNames.serviceToken, serviceToken)
                .addProp(DriverSettingKeyNames.targetAccountID, targetAccountID)
                .addProp(DriverSettingKeyNames.targetUserID, targetUserID)
                .addOptionalProp(DriverSettingKeyNames.targetRole, cnchConfig.gatewayImpersonatedUserActiveRole)
            }
          }
        }
      }.getOrElse {
        throw new IllegalArgumentException(
          "Missing API token, or access key ID / secret key"
        )
      }
    }

  }

  /**
   * Each name is read from SettingKey on first access, and several are imported above for use as
   * patterns in desensitizedProperties.
   */
  object DriverSettingKeyNames {

    lazy val isVolcano = SettingKey.isVolcano.name

    lazy val isSecure = SettingKey.secure.name

    lazy val account = SettingKey.account.name

    lazy val user = SettingKey.user.name

    lazy val password = SettingKey.password.name

    lazy val sendTimeout = SettingKey.send_timeout.name

    lazy val receiveTimeout = SettingKey.receive_timeout.name

    lazy val maxExecutionTime = SettingKey.max_execution_time.name

    lazy val accessKey = SettingKey.accessKey.name

    lazy val secretKey = SettingKey.secretKey.name

    lazy val apiKey = SettingKey.apiKey.name

    lazy val serviceToken = SettingKey.serviceToken.name

    lazy val targetAccountID = SettingKey.targetAccountID.name

    lazy val targetUserID = SettingKey.targetUserID.name

    lazy val targetRole = SettingKey.targetRole.name

    lazy val vwName = SettingKey.vw_name.name

    lazy val vwId = SettingKey.vw_id.name

    lazy val region = SettingKey.region.name

    lazy val maxPartitionsPerInsertBlock = SettingKey.max_partitions_per_insert_block.name

    lazy val skipHistory = SettingKey.skip_history.name

    lazy val dialectType = SettingKey.dialectType.name

    lazy val preferCnchCatalog = SettingKey.prefer_cnch_catalog.name

    lazy val enableQueryLevelProfiling = SettingKey.enable_query_level_profiling.name
  }

}
