// Stand-in for the API client and its server.
package com.quavavio.client

package model {
  case class TDColumn(name: String, `type`: String)
  case class TDTable(name: String, columns: Seq[TDColumn]) { def getName = name }
}

class TDClient(databases: Map[String, Seq[model.TDTable]]) {
  def listDatabaseNames() = databases.keys.toSeq
  def listTables(db: String) = databases(db)
  def existsTable(db: String, table: String) = databases.get(db).exists(_.exists(_.name == table))
  def showTable(db: String, table: String) = databases(db).find(_.name == table).get
}
