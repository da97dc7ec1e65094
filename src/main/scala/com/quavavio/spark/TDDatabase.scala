/*
 * Looks up databases, tables and table schemas through a client and wraps each name with a shared
 * TDSparkContext. TDDatabaseManager gets that context from the airframe session that built it and
 * attaches it to every TDDatabase and TDTable it returns. A full table name is split on its dot
 * into a database and a table.
 */
package com.quavavio.spark

import com.quavavio.client.TDClient
import com.quavavio.client.model.TDColumn
import org.apache.spark.sql.SQLContext
import wvlet.airframe._
import wvlet.airframe.surface.SurfaceFactory

import scala.collection.JavaConversions._

trait TDDatabaseManager
  extends TDClientService
{
  // Resolved from the airframe session that built this object
  @transient
  private val td : TDSparkContext = {
    // This lookup needs the object to have been built by an airframe session.
    val session = Session.findSession(this)
    val access = Session.SessionAccess(session)
    access.get(SurfaceFactory.of[TDSparkContext])
  }

  def findTableSchema(t:TDTableName): Option[Seq[TDColumn]] = {
    val tdCli = td.service.tdClient
    // The existence check comes first, so a missing table gives None instead of a call to
    // showTable.
    if(tdCli.existsTable(t.db, t.table)) {
      Some(TDTable.createSchema(tdCli.showTable(t.db, t.table)))
    }
    else {
      None
    }
  }

  def databases: Seq[TDDatabase] = {
    tdClient.listDatabaseNames().map(name => TDDatabase(name, td))
  }

  def database(name: String) : TDDatabase = {
    TDDatabase(name, td)
  }

  def tables(database: String): Seq[TDTable] = {
    // The Java table list is copied into an immutable IndexedSeq, and each name is paired with
    // this database.
    tdClient.listTables(database).toIndexedSeq.map(t => TDTable(TDTableName(database, t.getName), td=td))
  }

  def table(database: String, tableName:String) : TDTable = {
    table(TDTableName(database, tableName))
  }

  def table(fullTableName:String) : TDTable = {
    table(TDTableName(fullTableName))
  }

  def table(t:TDTableName) : TDTable = {
    TDTable(t, td=td)
  }
}

trait TDClientService {
  val tdClient = bind[TDClient]
}

/**
 * Both fields are transient, so a serialized copy keeps neither value.
 */
class TDSparkContext(@transient val service: TDClientService, @transient val sqlContext: SQLContext) extends Serializable

case class TDDatabase(name: String, td: TDSparkContext)

case class TDTable(name: TDTableName, td: TDSparkContext)

object TDTable {
  def createSchema(t: com.quavavio.client.model.TDTable): Seq[TDColumn] = t.columns
}

case class TDTableName(db: String, table: String)

object TDTableName {
  /**
   * The limit of -1 keeps empty trailing parts. So "db." becomes TDTableName("db", ""), and
   * "a.b.c" has three parts and throws.
   */
  def apply(fullTableName: String): TDTableName = fullTableName.split("\\.", -1) match {
    case Array(db, table) => TDTableName(db, table)
    case _ => throw new IllegalArgumentException(s"Not db.table: $fullTableName")
  }
}
