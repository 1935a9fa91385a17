package com.bytedance.bytehouse.flink.connector.cnch.jdbc

object ByteHouseRegions {

  private val VolcanoRegionPrefix = "VOLCANO"

  /**
   * Volcano regions are the ones named with the VOLCANO prefix, e.g. VOLCANO_CN_NORTH; case is
   * ignored.
   */
  def isVolcano(region: String): Boolean = region.trim.toUpperCase.startsWith(VolcanoRegionPrefix)
}
