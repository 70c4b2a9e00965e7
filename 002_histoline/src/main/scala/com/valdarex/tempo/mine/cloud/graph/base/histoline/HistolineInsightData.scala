package com.valdarex.tempo.mine.cloud.graph.base.histoline

import java.util.{HashMap => jhashMap}

import scala.beans.BeanProperty

/**
  * 多折线图的展示数据和参数,平台据此画图
  *
  * @param port 端口
  */
class HistolineInsightData(@BeanProperty val port: String) {
  //每个x一项: x, y1, y2
  @BeanProperty var values: java.util.List[jhashMap[String, Any]] = _
  //图形参数
  @BeanProperty var params: java.util.Map[String, Any] = _
}
