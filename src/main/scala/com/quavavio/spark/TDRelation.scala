/*
 * Reads column-oriented MessagePack files into Spark rows. The RDD makes one partition per URL.
 * Each task downloads its URL into a temp file, decodes a map from column name to value array, and
 * yields rows holding only the requested columns. A task-completion listener closes the iterator,
 * which deletes the downloaded file.
 */
package com.quavavio.spark

import java.io.{Closeable, File}
import java.net.URL

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.mpc.MPC1Reader
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.commons.io.FileUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.{InterruptibleIterator, Partition, TaskContext, util}
import org.msgpack.core.MessagePack

case class PlazmaRDDPartition(index: Int, url: PlazmaUrl) extends Partition

/**
  * RDD for reading plazma (MPC) files
  */
class TDRelationRDD(td: TDSparkContext, tdSchema: Array[TDColumn], requiredColumns: Array[String], plazmaUrls: Seq[PlazmaUrl], tmpDir: File)
  extends RDD[InternalRow](td.sqlContext.sparkContext, Nil) {

  override def compute(split: Partition, context: TaskContext): Iterator[InternalRow] = {
    // getPartitions only creates PlazmaRDDPartition instances, so this cast matches every split it
    // hands out.
    val plazmaPartition = split.asInstanceOf[PlazmaRDDPartition]
    val reader = new MPC1Reader(td, tdSchema)
    val it = reader.createColumnSetReader(plazmaPartition.url, requiredColumns=requiredColumns, tmpDir=tmpDir, context=context)
    // Closes the reader when the task ends, even if the consumer stops before exhausting the
    // iterator.
    context.addTaskCompletionListener(new util.TaskCompletionListener {
      override def onTaskCompletion(context: TaskContext): Unit = {
        it.close()
      }
    })
    it
  }

  override protected def getPartitions: Array[Partition] = {
    // One partition per URL; the index is its position in plazmaUrls, as Spark expects partition i
    // at array slot i.
    plazmaUrls.zipWithIndex.map{ case (p, i) =>
      PlazmaRDDPartition(i, p)
    }.toArray
  }
}

package plazma {
  case class PlazmaUrl(url: String)
}

package mpc {
  class MPC1Reader(td: TDSparkContext, tdSchema: Array[TDColumn]) {

    def createColumnSetReader(url: PlazmaUrl, requiredColumns: Array[String], tmpDir: File, context: TaskContext): Iterator[InternalRow] with Closeable = {
      val file = File.createTempFile("mpc1", null, tmpDir)
      FileUtils.copyURLToFile(new URL(url.url), file)
      // The key-value array alternates keys and values, so grouped(2) pairs them up; a repeated
      // key keeps its last value in toMap.
      val columnSet = MessagePack.newDefaultUnpacker(FileUtils.readFileToByteArray(file)).unpackValue().asMapValue()
        .getKeyValueArray.grouped(2).map(kv => kv(0).toString -> kv(1).asArrayValue).toMap
      val types = tdSchema.map(c => c.name -> c.`type`).toMap
      // The row count comes from the first array that values.headOption returns, so an empty map
      // gives zero rows.
      val rows = Iterator.range(0, columnSet.values.headOption.fold(0)(_.size)).map(row => InternalRow.fromSeq(requiredColumns.map { name =>
        // A required column missing from the file, or missing from tdSchema at the next step,
        // makes the map lookup throw NoSuchElementException.
        val v = columnSet(name).get(row)
        if (v.isNilValue) null
        else types(name) match {
          case "long" => v.asIntegerValue.toLong
          case "double" => v.asFloatValue.toDouble
          case _ => UTF8String.fromString(v.toString)
        }
      }))
      // The iterator stops if the task is killed, and close deletes the temp file.
      new InterruptibleIterator(context, rows) with Closeable {
        override def close(): Unit = file.delete()
      }
    }
  }
}
