package com.bytedance.bytehouse.clickhouse.functions

/** The variants of sipHash64 by number of arguments: sipHash64, sipHash64x2, ... */
object SipHash64N {
  val maxNumArgs  = 8
  val allVariants = SipHash64 +: Vector.range(2, maxNumArgs + 1).map(new SipHash64(0L, 0L, _))
  def apply(numArgs: Int): SipHash64 = {
    require(numArgs > 0 && numArgs <= maxNumArgs, s"sipHash64 takes 1 to $maxNumArgs arguments. Provided setting: $numArgs")
    allVariants(numArgs - 1)
  }
}
