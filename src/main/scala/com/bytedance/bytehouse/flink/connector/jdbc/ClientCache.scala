package com.bytedance.bytehouse.flink.connector.jdbc

import java.util.UUID

import bytehouse.shaded.com.github.benmanes.caffeine.cache.{CacheLoader, Caffeine, LoadingCache, RemovalCause}
import com.bytedance.bytehouse.flink.connector.jdbc.ClientCache.{QualifiedColumnNameList, QualifiedTableName}
import com.bytedance.bytehouse.flink.table.data.RowDataConstructor
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.{LogManager, Logger}

import scala.collection.mutable.ListBuffer

/**
 * The per-table caches of a client: resolved schemas (by table and included columns), row data
 * constructors built on them, and flush handlers. They are made on first use, and a table's entries
 * are dropped when its DDL changes.
 */
trait ClientCache extends Serializable {

  @transient private lazy val cacheLog: Logger = LogManager.getLogger(classOf[ClientCache])

  /**
   * Identifies this client's caches in the log.
   */
  final lazy val cacheId: String = UUID.randomUUID().toString

  protected def retrieveTableResolvedSchema(qualifiedColumnNames: QualifiedColumnNameList): ResolvedSchema

  protected def newJdbcBatchFlushOperationHandler(dbName: String, tableName: String): JdbcBatchFlushOperationHandler[RowData]

  /**
   * The time offset the flush handlers apply to timestamps; blank means none.
   */
  protected def timestampOffset(): String = ""

  @transient private lazy val caches = ListBuffer.empty[LoadingCache[_, _]]

  @volatile @transient private var instantiated = false

  protected final def createCache[K <: AnyRef, V <: AnyRef](loader: K => V, removalListener: (K, V, RemovalCause) => Unit): LoadingCache[K, V] = {
    val cache = Caffeine.newBuilder()
      .removalListener[K, V]((k: K, v: V, cause: RemovalCause) => removalListener(k, v, cause))
      .build[K, V](new CacheLoader[K, V] {
        override def load(key: K): V = loader(key)
      })
    caches.synchronized {
      caches += cache
      instantiated = true
    }
    cache
  }

  @transient private lazy val cacheResolvedSchema = createCache[QualifiedColumnNameList, ResolvedSchema](
    loader = retrieveTableResolvedSchema,
    removalListener = (key, _, cause) => cacheLog.debug(s"[CACHE-$cacheId] Removed resolved schema of $key: $cause"))

  @transient private lazy val cacheRowDataConstructor = createCache[QualifiedColumnNameList, RowDataConstructor](
    loader = key => RowDataConstructor(cacheResolvedSchema.get(key)),
    removalListener = (key, _, cause) => cacheLog.debug(s"[CACHE-$cacheId] Removed row data constructor of $key: $cause"))

  @transient private lazy val cacheFlushHandler = createCache[QualifiedTableName, JdbcBatchFlushOperationHandler[RowData]](
    loader = key => newJdbcBatchFlushOperationHandler(key.dbName, key.tableName),
    removalListener = (key, handler, cause) => {
      handler.close()
      cacheLog.debug(s"[CACHE-$cacheId] Removed flush handler of $key: $cause")
    })

  /**
   * The schema of the included columns (every column when none is named).
   */
  final def getCachedResolvedSchema(dbName: String, tableName: String, columnNamesIncluded: Array[String] = Array.empty): ResolvedSchema =
    cacheResolvedSchema.get(new QualifiedColumnNameList(new QualifiedTableName(dbName, tableName), columnNamesIncluded))

  final def getCachedRowDataConstructor(dbName: String, tableName: String, columnNamesIncluded: Array[String] = Array.empty): RowDataConstructor =
    cacheRowDataConstructor.get(new QualifiedColumnNameList(new QualifiedTableName(dbName, tableName), columnNamesIncluded))

  final def getCachedFlushHandler(dbName: String, tableName: String): JdbcBatchFlushOperationHandler[RowData] =
    cacheFlushHandler.get(new QualifiedTableName(dbName, tableName))

  /**
   * Drops every cached entry of the table, so that the next use reads its DDL again.
   */
  def invalidateTableCaches(dbName: String, tableName: String): Unit = if (isCacheInstantiated()) {
    val dbTable = new QualifiedTableName(dbName, tableName)
    Seq(cacheResolvedSchema, cacheRowDataConstructor).foreach { cache =>
      cache.asMap().keySet().removeIf(_.dbTable == dbTable)
    }
    cacheFlushHandler.invalidate(dbTable)
  }

  protected def clearCaches(): Unit = if (isCacheInstantiated()) {
    caches.synchronized(caches.toList).foreach(_.invalidateAll())
  }

  protected final def isCacheInstantiated(): Boolean = instantiated
}

object ClientCache {

  final case class QualifiedTableName(dbName: String, tableName: String) {
    override def toString: String = s"`$dbName`.`$tableName`"
  }

  /**
   * A table and the columns included from it; equal when the names are.
   */
  final class QualifiedColumnNameList(val dbTable: QualifiedTableName, val colNames: Array[String]) extends Serializable {

    override def equals(other: Any): Boolean = other match {
      case that: QualifiedColumnNameList => dbTable == that.dbTable && colNames.sameElements(that.colNames)
      case _ => false
    }

    override def hashCode(): Int = (dbTable, colNames.toSeq).hashCode()

    override def toString: String = s"$dbTable${colNames.mkString("(", ", ", ")")}"
  }
}
