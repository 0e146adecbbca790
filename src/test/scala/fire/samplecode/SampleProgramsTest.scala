/*
 * These tests run each sample program's main with Console output captured and check the printed
 * text for expected fragments. Programs that make their own SparkContext run fresh, with the
 * context stopped before the capture ends. URLJsonReader and SchemaUtilScala.hasColumn are called
 * directly: the reader against a local HTTP server, and hasColumn on a hand-built frame.
 */
package fire.samplecode

import com.sun.net.httpserver.HttpServer
import fire.schemautil.SchemaUtilScala
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

class SampleProgramsTest {

  /** What the program prints. fresh: in a SparkContext of its own (made inside, so that the
   * listener threads print here too), stopped at the end. */
  private def run(main: Array[String] => Unit, fresh: Boolean = false): String = {
    val out = new ByteArrayOutputStream()
    // Stopping any existing session makes the program's builder create a new context rather than
    // reuse one.
    if (fresh) SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession).foreach(_.stop())
    Console.withOut(out) {
      main(Array.empty)
      // Stopping inside withOut captures what prints while the context shuts down.
      if (fresh) SparkSession.builder.getOrCreate().stop()
    }
    out.toString
  }

  private def lines(out: String) = out.split("\n").toList

  /**
   * On failure the message names the missing fragment and shows the whole output.
   */
  private def assertHas(out: String, parts: String*): Unit = parts.foreach(p => assertTrue(out.contains(p), p + " in\n" + out))

  @Test
  def accumulatorKeepsTheMalformedRows(): Unit = {
    val out = run(AccumalatorExample.main)
    assertHas(out, "Accumulator size 2", "exception on input= grace-heidi exception = java.lang.ArrayIndexOutOfBoundsException",
      "exception on input= mallory exception")
  }

  @Test
  def azureSnowFlakeShowsTheTable(): Unit =
    assertHas(run(AzureSnowFlake.main), "|AGE|WORKCLASS|EDUCATION|SEX   |HOURS_PER_WEEK|INCOME|",
      "|31 |Private  |Masters  |Female|50            |>50K  |")

  @Test
  def dateFormatReadsStrings(): Unit =
    assertHas(run(DateFormatExample.main), " |-- _c2: string (nullable = true)", "|  2|  Bob|2020/11/02| 75.00|")

  @Test
  def logisticRegressionPrintsElevenRatesEach(): Unit = {
    val out = lines(run(LogisticRegressionExample.main))
    // TPR values are the lines between the two markers; FPR values run until the first blank line.
    val tpr = out.dropWhile(_ != "TPR----------").tail.takeWhile(_ != "FPR----------")
    val fpr = out.dropWhile(_ != "FPR----------").tail.takeWhile(_.nonEmpty)
    assertEquals(11, tpr.size, out.mkString("\n"))
    assertEquals(11, fpr.size, out.mkString("\n"))
    assertEquals(List(1.0, 1.0), List(tpr.head.toDouble, fpr.head.toDouble))
    // Each TPR must be no larger than the one before it.
    tpr.map(_.toDouble).sliding(2).foreach(pair => assertTrue(pair(1) <= pair(0), tpr.toString))
  }

  @Test
  def mapPartitionAddsTwoColumns(): Unit = {
    val out = lines(run(MapPartitionExample.main))
    assertTrue(out.exists(_.endsWith("| _c14|  z|  v|")), out.mkString("\n"))
    // Exactly ten lines must end with the two added values -1 and 1.
    assertEquals(10, out.count(_.endsWith("| -1|  1|")))
  }

  @Test
  def sparkListenerMetricsPrintsStagesAndTasks(): Unit = {
    val out = run(SparkListenerMetrics.main, fresh = true)
    // In local mode the app id printed is Some(local-<digits>).
    assertTrue(out.matches("(?s).*\nappId Some\\(local-\\d+\\)\n.*"), out)
    assertHas(out, "\nappName SparkListenerMetrics$\n", "1 ----> 1", "name save at SparkListenerMetrics", "recordsRead 500", "taskType ResultTask",
      "Input records:   500", "onJobEnd: ")
  }

  @Test
  def stratifiedSamplingKeepsEightTenthsOfEachKey(): Unit = {
    val out = lines(run(StratifiedSampling.main))
    // The sampled counts appear in this order, as lines prefixed with "======".
    assertEquals(List("======12", "======12", "========10", "========2"), out.filter(_.startsWith("======")))
  }

  @Test
  def trainValidatorTriesFifteenModels(): Unit =
    assertHas(run(TrainValidatorExample.main), "length: 15", "EstimatorParamMaps: 15", "test areaUnderROC: ")

  @Test
  def transposeTurnsColumnsIntoRows(): Unit = {
    val out = run(Transpose.main, fresh = true)
    assertHas(out, "Number of rows :3", "\nAlice Bob Carol \n", "\n88 75 91 \n", "|row_1|row_2|row_3|", "|sales|  ops|   it|")
  }

  @Test
  def urlJsonReaderReadsTheServedJson(): Unit = {
    // Port 0 lets the system pick a free port, read back below through getAddress.
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/video.json", exchange => {
      val body = """[{"id":38356,"title":"clip","duration":90}]""".getBytes("UTF-8")
      // Headers with the body length go out before the body is written; close ends the exchange.
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    try {
      val spark = SparkSession.builder.master("local[2]").getOrCreate()
      val df = URLJsonReader.getDataFrameFromUrl(spark, s"http://localhost:${server.getAddress.getPort}/video.json")
      // The served array holds one object, so the joined string is that row's id, duration and
      // title.
      assertEquals("38356,90,clip", df.collect().map(r => s"${r.getAs[Long]("id")},${r.getAs[Long]("duration")},${r.getAs[String]("title")}").mkString)
    } finally server.stop(0)
  }

  @Test
  def waferDataNamesEachRowByItsFile(): Unit = {
    val out = lines(run(WaferData.main))
    assertEquals(3, out.count(_.startsWith("|W01 |")))
    assertTrue(out.contains("|W02 |0.12|0.50|1.35|8  |pass|"), out.mkString("\n"))
    // The second W02 row has an empty last column.
    assertTrue(out.contains("|W02 |0.10|0.51|1.33|7  |    |"), out.mkString("\n"))
  }

  @Test
  def hasColumnMatchesTopLevelNamesExactly(): Unit = {
    val spark = SparkSession.builder.master("local[2]").getOrCreate()
    // hasColumn matches top-level names case-sensitively and does not follow nested paths, so
    // "AGE" and "address.city" are false.
    val df = spark.sql("select 1 as age, named_struct('city', 'Oslo') as address")
    assertTrue(SchemaUtilScala.hasColumn(df, "age"))
    assertFalse(SchemaUtilScala.hasColumn(df, "AGE"))
    assertFalse(SchemaUtilScala.hasColumn(df, "address.city"))
  }
}
