/*
 * Plays the platform from the command line. It loads a CSV with a header row and inferred column
 * types into the exa port, sets the five string parameters and runs execute. It then prints what
 * lands on the graph and exa ports, followed by the insight built for graph.
 */
package com.valdarex.tempo.mine.cloud.graph.base.histoline

import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import org.apache.spark.sql.SparkSession

/**
  * 扮演平台: 读入CSV放到exa端口,设置参数,运行算子并打印结果
  *
  * 参数: CSV文件(有表头) x y1 y2(可为空) method color
  */
object HistolineExample {
  def main(args: Array[String]): Unit = {
    // Exactly six arguments are required, or the pattern fails with a MatchError; an empty y2
    // makes the y2 slot count y1 instead.
    val Array(csv, x, y1, y2, method, color) = args
    val spark = SparkSession.builder.master("local[1]").appName("histoline").getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    try {
      val input = new MineDataSet
      input.setData(spark.read.option("header", "true").option("inferSchema", "true").csv(csv))
      val behavior = new HistolineBehavior
      behavior.setInPortValue("exa", input)
      Seq("x" -> x, "y1" -> y1, "y2" -> y2, "method" -> method, "color" -> color).foreach { case (k, v) => behavior.setString(k, v) }
      val execution = new Execution
      behavior.execute(execution)
      for (port <- Seq("graph", "exa")) {
        val out = behavior.getOutPortValue(port).asInstanceOf[MineDataSet]
        println(s"$port: ${out.getClass.getSimpleName} ${out.getData[AnyRef]}")
      }
      val insight = behavior.generateGraphInsight(execution, "graph")
      println(s"port: ${insight.getPort}\nvalues: ${insight.getValues}\nparams: ${insight.getParams}")
    } finally spark.stop()
  }
}
