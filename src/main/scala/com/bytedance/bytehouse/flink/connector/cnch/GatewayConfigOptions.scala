/*
 * Declares the Flink ConfigOption keys for a JDBC connection through a gateway (enable switch,
 * region, host, port, warehouse, account and several credential forms) and checks a ReadableConfig
 * against them. Every key except the enable switch is built through optionKey. validate runs the
 * parent JdbcConfigOptionsLike checks first and, only if they succeed, applies the gateway rules
 * one after another, handing back the same config when all pass.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.Implicits.JavaOptionalOps
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils.{booleanOption, intOption, stringOption}
import com.bytedance.bytehouse.flink.connector.cnch.GatewayConfig.optionKey
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.ByteHouseRegions
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcConfigOptionsLike
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}

import java.lang.{Boolean => JBool, Integer => JInt}
import scala.util.Try

trait GatewayConfigOptions extends JdbcConfigOptionsLike {

  import ChainingOps._
  import com.bytedance.bytehouse.flink.configuration.Implicits._

  /** `jdbc.enable-gateway-connection` */
  val isJdbcThroughGateway: ConfigOption[JBool] = booleanOption("jdbc.enable-gateway-connection", Some(false), Some("JDBC connection through ByteHouse Gateway"))

  val gatewayRegion: ConfigOption[String] = stringOption(optionKey("region"), None, Some("the ByteHouse Gateway region"))

  val gatewayHost: ConfigOption[String] = stringOption(optionKey("host"), None, Some("the host of ByteHouse Gateway"))

  /**
   * Besides the enable switch, the only option here with a default: 19000 when unset.
   */
  val gatewayPort: ConfigOption[JInt] = intOption(optionKey("port"), Some(19000), Some("the port of ByteHouse Gateway"))

  val gatewayWarehouse: ConfigOption[String] = stringOption(optionKey("virtual-warehouse"), None,
    Some("the ByteHouse Gateway virtual warehouse name (e.g., my_warehouse) or virtual warehouse unique ID (e.g., vw-123456789-my-warehouse)"))

  val gatewayAccount: ConfigOption[String] = stringOption(optionKey("account"), None, Some("the ByteHouse Gateway account ID"))

  val gatewayAccessKeyId: ConfigOption[String] = stringOption(optionKey("access-key-id"), None, Some("the ByteHouse Gateway access key ID"))

  val gatewaySecretKey: ConfigOption[String] = stringOption(optionKey("secret-key"), None, Some("the ByteHouse Gateway secret key"))

  val gatewayApiToken: ConfigOption[String] = stringOption(optionKey("api-token"), None, Some("the ByteHouse Gateway API token"))

  val gatewayServiceToken: ConfigOption[String] = stringOption(optionKey("service-token"), None, Some("the ByteHouse Gateway Service/System token"))
  val gatewayImpersonatedAccountID: ConfigOption[String] = stringOption(optionKey("impersonated-account-id"), None,
    Some("the AccountID that connector will impersonate after authenticate using ByteHouse Gateway Service/System token"))
  val gatewayImpersonatedUserID: ConfigOption[String] = stringOption(optionKey("impersonated-user-id"), None,
    Some("the UserID that connector will impersonate after authenticate using ByteHouse Gateway Service/System token"))
  val gatewayImpersonatedUserActiveRole: ConfigOption[String] = stringOption(optionKey("impersonated-user-active-role"), None,
    Some("the User ActiveRole that connector will impersonate after authenticate using ByteHouse Gateway Service/System token"))

  /**
   * Each require throws IllegalArgumentException inside Try.map, so the first broken rule turns
   * the result into a Failure with its message and later rules are not evaluated; a Failure from
   * super.validate skips all of them.
   */
  override def validate(config: ReadableConfig): Try[ReadableConfig] = {
    super.validate(config)
      .map { validConfig =>
        // With the switch false this passes whether or not a region is set; with it true, a region
        // must be present.
        require(
          !validConfig.get(isJdbcThroughGateway) || validConfig.contains(gatewayRegion),
          "Region must be specified for Gateway")

        // exists yields false when no region is set, so the credential rule below applies only to
        // a region accepted by isVolcano. Example: such a region with only an API token passes,
        // while an API token plus an access key ID fails.
        validConfig.getOptional(gatewayRegion)
          .asScala
          .exists(ByteHouseRegions.isVolcano) // Volcano configs
          .pipe { isVolcanoGatewayRegion =>
            require(
              !isVolcanoGatewayRegion || validConfig.containsExactlyOneOf(gatewayAccessKeyId, gatewayApiToken, gatewayServiceToken),
              "Missing access key ID or API token or service token for Gateway in Volcano")
          }

        // Rejects a config holding the access key ID without the secret key, or the reverse.
        require(
          validConfig.coexistOrNone(gatewayAccessKeyId, gatewaySecretKey),
          "Access key ID and secret key must both be specified if any of them is specified")
        // When the flush-worker-direct option from CnchConfigOptions is true, account and username
        // are not checked against each other.
        if (!validConfig.get(CnchConfigOptions.isFlushWorkerDirect)) {
          require(
            validConfig.coexistOrNone(gatewayAccount, username),
            "Account ID and username must both be specified if any of them is specified")
        }

        // The service token is paired with each impersonation option separately, so a token with
        // only two of the three impersonation options fails.
        require(
          validConfig.coexistOrNone(gatewayServiceToken, gatewayImpersonatedAccountID) &&
            validConfig.coexistOrNone(gatewayServiceToken, gatewayImpersonatedUserID) &&
            validConfig.coexistOrNone(gatewayServiceToken, gatewayImpersonatedUserActiveRole),
          "If Service Token is provided, all of ImpersonatedAccountID, ImpersonatedUserID and ImpersonatedUserActiveRole are expected")

        // Returned unchanged; validation fills in no defaults.
        validConfig
      }
  }
}
