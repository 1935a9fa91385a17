package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.jdbc.JdbcConnectionMode

/**
 * The ways a JDBC connection reaches CNCH directly: the server, or a worker (chosen by the assign
 * hint when there is one).
 */
object CnchConnectable {

  case object ServerDirect extends JdbcConnectionMode

  final case class WorkerDirect(assignHint: Option[Int] = None) extends JdbcConnectionMode
}
