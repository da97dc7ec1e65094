package com.quavavio.spark

import java.io.File

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.mpc.MPC1Reader
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.{Partition, TaskContext, util}

case class PlazmaRDDPartition(index: Int, url: PlazmaUrl) extends Partition

/**
  * RDD for reading plazma (MPC) files
  */
class TDRelationRDD(td: TDSparkContext, tdSchema: Array[TDColumn], requiredColumns: Array[String], plazmaUrls: Seq[PlazmaUrl], tmpDir: File)
  extends RDD[InternalRow](td.sqlContext.sparkContext, Nil) {

  override def compute(split: Partition, context: TaskContext): Iterator[InternalRow] = {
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
