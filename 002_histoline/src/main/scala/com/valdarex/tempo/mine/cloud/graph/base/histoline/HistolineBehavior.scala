/*
 * Passes the input dataset through, and summarises it for a two-series line chart. execute puts
 * the input's data into a new graph dataset on port "graph" and forwards the original on "exa".
 * generateGraphInsight groups the data by the x column and aggregates each y column with sum, avg
 * or count. It returns the first ten groups with the chosen options.
 */
package com.valdarex.tempo.mine.cloud.graph.base.histoline

import java.util.{HashMap => jhashMap}

import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame}

import scala.collection.JavaConversions._
/**
  * 多折线图算子后端代码示例
  *
  */
class HistolineBehavior extends GraphBehavior {
  def execute(execution: Execution): Unit = {
    //获取从exa端传递过来的Dataset
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    //新建graph端Dataset对象,进行数据传递
    val graphDset = new MineGraphDataSet
    graphDset.setData(mDset.getData)
    setOutPortValue("graph", graphDset)
    setOutPortValue("exa", mDset)
  }

  /**
    * 计算图形的展示数据和图形参数
    *
    * @param execution 上下文对象
    * @param port 端口
    * @return 图形的数据和参数
    */
  override def generateGraphInsight(execution: Execution, port: String): HistolineInsightData = {
    //获取输入的Dataset
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    // Cached because show and head each run the aggregation as a separate job, and released
    // once both have run.
    val graphDF = mDset.getData[DataFrame].cache
    //获取算子参数
    val xAxis = getString("x")

    val masterYAxis = getString("y1")
    var slaveYAxis: String = getString("y2")

    val method = getString("method")
    var y2Method = method

    val param = scala.collection.mutable.Map[String, Any]("y1Method" -> method, "y1" -> masterYAxis)

    // A null or empty y2 makes the second series count the y1 column. For example, y1="sales" with
    // y2="" gives y2="sales" and y2Method="count".
    if (slaveYAxis == null) {
      slaveYAxis = masterYAxis
      y2Method = "count"
    }
    else if (slaveYAxis.equals("")) {
      slaveYAxis = masterYAxis
      y2Method = "count"
    }

    param += ("y2Method" -> y2Method, "y2" -> slaveYAxis)
    param += ("x" -> xAxis)

    //按聚合方式生成聚合列,未知方式按count处理
    def str2Column(col: Column, method: String): Column = {
      // Any other method name, null included, falls through to count.
      if (method == "sum") sum(col)
      else if (method == "avg") avg(col)
      else count(col)
    }

    //根据配置项计算处理,获得最终结果的DataFrame
    val statsDF = graphDF.groupBy(xAxis).
      agg(str2Column(graphDF(masterYAxis), method), str2Column(graphDF(slaveYAxis), y2Method))
    statsDF.show
    //创建返回对象,填充数据(echarts包结构的数据)和参数
    val insight = new HistolineInsightData(port)
    // No sort is applied before head(10), so which ten x groups appear is not fixed. The indices
    // 0, 1 and 2 follow the group key and then the two agg columns in order.
    val values = statsDF.head(10).map { case row =>
      val item = new jhashMap[String, Any]()
      item.put("x", row.getAs[Any](0))
      item.put("y1", row.getAs[Any](1))
      item.put("y2", row.getAs[Any](2))
      item
    }
    graphDF.unpersist()
    //把结果放入返回对象数据结构体内
    insight.setValues(values.toBuffer[jhashMap[String, Any]])
    // Color is only echoed back in the params and plays no part in the aggregation.
    param += ("color" -> getString("color"))
    //把页面选择项,和处理后的结果数据返回
    insight.setParams(param)
    insight
  }
}
