package com.bytedance.bytehouse.commons

/**
 * Runs a function on a resource and closes the resource afterwards, whether the function returns
 * or throws. A failure to close is added as suppressed to the function's exception.
 */
object Using {

  def resource[R <: AutoCloseable, A](resource: R)(f: R => A): A = {
    var primary: Throwable = null
    try {
      f(resource)
    } catch {
      case ex: Throwable =>
        primary = ex
        throw ex
    } finally {
      if (resource != null) {
        if (primary == null) resource.close()
        else
          try resource.close()
          catch { case closeEx: Throwable => primary.addSuppressed(closeEx) }
      }
    }
  }
}
