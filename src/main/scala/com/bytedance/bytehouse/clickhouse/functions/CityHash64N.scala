package com.bytedance.bytehouse.clickhouse.functions

import java.nio.charset.StandardCharsets

/** The variants of cityHash64 by number of arguments: cityHash64, cityHash64x2, ... */
object CityHash64N {
  val maxNumArgs  = 8
  val allVariants = CityHash64 +: Vector.range(2, maxNumArgs + 1).map(new CityHash64(StandardCharsets.UTF_8, _))
  def apply(numArgs: Int): CityHash64 = {
    require(numArgs > 0 && numArgs <= maxNumArgs, s"cityHash64 takes 1 to $maxNumArgs arguments. Provided setting: $numArgs")
    allVariants(numArgs - 1)
  }
}

/** The variants of cityHash64V2 by number of arguments: cityHash64V2, cityHash64V2x2, ... */
object CityHash64V2N {
  val maxNumArgs  = 8
  val allVariants = CityHash64V2 +: Vector.range(2, maxNumArgs + 1).map(new CityHash64V2(StandardCharsets.UTF_8, _))
  def apply(numArgs: Int): CityHash64V2 = {
    require(numArgs > 0 && numArgs <= maxNumArgs, s"cityHash64V2 takes 1 to $maxNumArgs arguments. Provided setting: $numArgs")
    allVariants(numArgs - 1)
  }
}
