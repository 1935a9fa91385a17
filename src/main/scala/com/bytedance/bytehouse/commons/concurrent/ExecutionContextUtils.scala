package com.bytedance.bytehouse.commons.concurrent

import java.util.concurrent.Executors

import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}

/** Execution contexts over thread pools of their own, to be shut down by their owner. */
object ExecutionContextUtils {

  /** A work-stealing pool with at most `maxThreads` threads running at once. */
  def newWorkStealingPoolExecutionContext(maxThreads: Int): ExecutionContextExecutorService =
    ExecutionContext.fromExecutorService(Executors.newWorkStealingPool(maxThreads))

  /** One thread, which runs the tasks in the order given. */
  def newSingleThreadPoolExecutionContext(): ExecutionContextExecutorService =
    ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor())
}
