/*
 * Checks HistolineBehavior on a small local DataFrame. execute must pass its input through to both
 * output ports. generateGraphInsight must group rows by x, aggregate y1 and y2, and report its
 * parameters. Each test builds a fresh behavior through behavior and insight, and byX turns the
 * returned rows into an x-keyed map so that row order does not matter.
 */
package com.valdarex.tempo.mine.cloud.graph.base.histoline

import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.JavaConverters._

/**
 * PER_CLASS lets the non-static start and stop run once around all tests, so every test shares one
 * session.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HistolineBehaviorTest {
  private var spark: SparkSession = _

  @BeforeAll def start(): Unit = spark = SparkSession.builder.master("local[1]").getOrCreate()

  @AfterAll def stop(): Unit = spark.stop()

  //city a: sales 1, 3, null, profit 10, 20, 30; city b: sales 5, profit 30
  private def sales: DataFrame = {
    // The implicits import needs a stable identifier, and spark is a var, so it is copied to a val
    // first.
    val s = spark
    import s.implicits._
    Seq(("a", Some(1), 10), ("a", Some(3), 20), ("a", None, 30), ("b", Some(5), 30)).toDF("city", "sales", "profit")
  }

  private def behavior(df: DataFrame, params: (String, String)*): HistolineBehavior = {
    val input = new MineDataSet
    input.setData(df)
    val behavior = new HistolineBehavior
    behavior.setInPortValue("exa", input)
    params.foreach { case (k, v) => behavior.setString(k, v) }
    behavior
  }

  private def insight(df: DataFrame, method: String, y2: Option[String]): HistolineInsightData = {
    // y2 is appended only when it is Some. None leaves it unset, while Some("") sets an empty
    // string, and both cases are expected to behave alike.
    val params = Seq("x" -> "city", "y1" -> "sales", "method" -> method, "color" -> "red") ++ y2.map("y2" -> _)
    behavior(df, params: _*).generateGraphInsight(new Execution, "graph")
  }

  private def byX(insight: HistolineInsightData): Map[Any, (Any, Any)] =
    // Each row becomes x -> (y1, y2), and x is unique after grouping, so toMap drops nothing.
    insight.getValues.asScala.map(v => v.get("x") -> (v.get("y1"), v.get("y2"))).toMap

  @Test def executePassesTheInputDataSetThrough(): Unit = {
    val df = sales
    val behavior = this.behavior(df)
    behavior.execute(new Execution)
    val graph = behavior.getOutPortValue("graph")
    assertTrue(graph.isInstanceOf[MineGraphDataSet])
    assertSame(df, graph.asInstanceOf[MineGraphDataSet].getData[DataFrame])
    assertSame(behavior.getInPortValue("exa"), behavior.getOutPortValue("exa"))
  }

  @Test def generateGraphInsightAggregatesByX(): Unit = {
    val result = insight(sales, "sum", Some("profit"))
    assertEquals("graph", result.getPort)
    // For city a, sales 1 + 3 with the null skipped gives 4 and profit 10 + 20 + 30 gives 60, and
    // both sums come back as Long.
    assertEquals(Map("a" -> (4L, 60L), "b" -> (5L, 30L)), byX(result))
    assertEquals(Map("y1Method" -> "sum", "y1" -> "sales", "y2Method" -> "sum", "y2" -> "profit", "x" -> "city", "color" -> "red"),
      result.getParams.asScala)
  }

  @Test def avgAndAnUnknownMethodCounting(): Unit = {
    assertEquals(Map("a" -> (2.0, 20.0), "b" -> (5.0, 30.0)), byX(insight(sales, "avg", Some("profit"))))
    // An unrecognised method such as max falls back to counting non-null values, so a has 2 sales
    // but 3 profits.
    assertEquals(Map("a" -> (2L, 3L), "b" -> (1L, 1L)), byX(insight(sales, "max", Some("profit"))))
  }

  @Test def aMissingOrEmptyY2CountsY1(): Unit = {
    for (y2 <- Seq(None, Some(""))) {
      val result = insight(sales, "sum", y2)
      // With no usable y2, the y2 slot counts the y1 column: a has two non-null sales and b has
      // one.
      assertEquals(Map("a" -> (4L, 2L), "b" -> (5L, 1L)), byX(result))
      assertEquals("count", result.getParams.get("y2Method"))
      assertEquals("sales", result.getParams.get("y2"))
    }
  }

  @Test def noMoreThanTenValues(): Unit = {
    val s = spark
    import s.implicits._
    // Twelve distinct cities make twelve groups, but only ten are returned.
    val df = (1 to 12).map(i => (s"c$i", i, i)).toDF("city", "sales", "profit")
    assertEquals(10, insight(df, "sum", Some("profit")).getValues.size)
  }
}
