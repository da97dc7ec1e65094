/*
 * Checks a database manager and a relation RDD against an in-memory client holding one database,
 * shop, with a users table, using a local Spark session; the TDClientService is bound as a
 * singleton.
 */
package com.quavavio.spark

import java.nio.file.Files

import com.quavavio.client._
import org.apache.spark.sql.{SQLContext, SparkSession}
import org.junit.Assert._
import org.junit.Test
import org.msgpack.core.MessagePack
import org.msgpack.value.ValueFactory._
import wvlet.airframe._

class TDSparkTest {
  val columns = Seq(model.TDColumn("id", "long"), model.TDColumn("name", "string"))
  val design = newDesign.bind[TDClient].toInstance(new TDClient(Map("shop" -> Seq(model.TDTable("users", columns)))))
    .bind[SQLContext].toInstance(SparkSession.builder.master("local").getOrCreate().sqlContext).bind[TDClientService].toSingleton

  @Test def manager(): Unit = design.build[TDDatabaseManager] { m =>
    assertEquals(Seq("shop"), m.databases.map(_.name))
    // Both the two-argument form and the dotted "shop.users" form must give the same table as the
    // listing.
    assertEquals(m.tables("shop").toSet, Set(m.table("shop", "users"), m.table("shop.users")))
    // A name without a database part must be rejected.
    assertThrows(classOf[IllegalArgumentException], () => m.table("users"))
    assertEquals(Seq(Some(columns), None), Seq("users", "x").map(t => m.findTableSchema(TDTableName("shop", t))))
  }

  @Test def readsPartitions(): Unit = design.build[TDSparkContext] { td =>
    // Each id group becomes one MessagePack file holding a map from column name to an array of
    // values, so there are two partitions: ids 1,2 and id 3.
    val urls = Seq(Seq(1L, 2L), Seq(3L)).map { ids =>
      val packer = MessagePack.newDefaultBufferPacker()
      // Id 2 gets a nil name to check that it comes back as null.
      packer.packValue(newMap(newString("id"), newArray(ids.map(newInteger(_)): _*),
        newString("name"), newArray(ids.map(i => if (i == 2) newNil else newString(s"n$i")): _*)))
      plazma.PlazmaUrl(Files.write(Files.createTempFile(null, null), packer.toByteArray).toUri.toString)
    }
    val tmpDir = Files.createTempDirectory(null).toFile
    // The columns are requested as name then id, so each row is read in that order, and rows keep
    // file order.
    assertEquals("(n1,1)(null,2)(n3,3)", new TDRelationRDD(td, columns.toArray, Array("name", "id"), urls, tmpDir).collect()
      .map(r => (r.getUTF8String(0), r.getLong(1))).mkString)
    // The temporary directory must be empty after collect.
    assertEquals(0, tmpDir.list.length)
  }
}
