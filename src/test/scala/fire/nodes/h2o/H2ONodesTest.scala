/*
 * These tests run H2O nodes end to end and read the results from the messages the workflow posts.
 * They cover four paths: a frame converted to H2O and back, a trained model handed to the save
 * node, and a KMeans MOJO saved, reloaded and scored against the in-memory model. The fourth is
 * the example XGBoost workflow scoring rows with class probabilities.
 */
package fire.nodes.h2o

import java.nio.file.{Files, Path, Paths}

import fire.TestWorkflows
import fire.TestWorkflows.{chain, parse, table, texts}
import fire.context.JobContextImpl
import fire.execute.WorkflowExecuteUI
import fire.workflowengine.WorkflowContext
import fire.workflowui.WorkflowSerializer
import hex.kmeans.KMeans
import hex.kmeans.KMeansModel.KMeansParameters
import org.apache.spark.h2o.H2OContext
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.collection.JavaConverters._

/**
 * The print workflow runs once, on first use, and its table is shared by the tests comparing
 * against it.
 */
object H2ONodesTest {
  /** examples/people.csv as the print node shows it */
  lazy val people = table(chain("fire.nodes.ml.NodePrintFirstNRows").run(), 3)
}

class H2ONodesTest {
  import H2ONodesTest.people

  @Test
  def h2oTestRoundTripsTheFrame(): Unit = {
    val out = chain("fire.nodes.h2o.NodeH2OTest").run()
    // Converting the frame to H2O and back must give exactly the rows the print node shows.
    assertEquals(people, table(out, 3))
    assertTrue(texts(out, 2).contains("Successfully converted to Spark Frame"))
  }

  @Test
  def naiveBayesOutputsSummaryAndHandsModelToSave(): Unit = {
    val json = new TestWorkflows().people(1).node(2, "fire.nodes.h2o.NodeH2ONaiveBayes", "response_column", "name")
      .node(3, "fire.nodes.h2o.NodeH2OModelSave", "path", "target/h2o-models").edge(1, 2).edge(2, 3).json()
    val ctx = new WorkflowContext
    // Saving fails because the model has no MOJO, but the summary and save messages were posted
    // before the throw, so they are read from ctx afterwards.
    val ex = assertThrows(classOf[IllegalStateException], () => WorkflowExecuteUI.execute(json, ctx, false))
    assertEquals("Model doesn't support MOJOs.", ex.getMessage)
    val out = parse(ctx.messages)
    // (?s) lets the dots span the summary table's lines; the table must hold a row whose first
    // value is 4.
    assertTrue(texts(out, 2).get(0).matches("(?s)Naive Bayes Model Summary: .*Number of Response Levels.*\n +4 .*"), texts(out, 2).toString)
    assertTrue(texts(out, 3).get(0).startsWith("Saving H2O Model to : target/h2o-models/NaiveBayes_model_"))
  }

  @Test
  def modelSaveWritesMojoThatLoadReads(@TempDir tmp: Path): Unit = {
    // The KMeans model (k=2, on age only) is trained directly in H2O, not through a workflow node.
    val spark = SparkSession.builder().master("local[*]").getOrCreate()
    val h2o = H2OContext.getOrCreate()
    val params = new KMeansParameters
    params._train = h2o.asH2OFrame(spark.read.option("header", "true").option("inferSchema", "true").csv("examples/people.csv").select("age"))._key
    params._k = 2
    val model = new KMeans(params).trainModel.get
    val dir = tmp.toString

    // handed the model: save writes its MOJO under the model's key, load reads it from there
    val workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(new TestWorkflows().people(1)
      .node(2, "fire.nodes.h2o.NodeH2OModelSave", "path", dir).node(3, "fire.nodes.h2o.NodeH2OModelLoad", "path", dir)
      .node(4, "fire.nodes.h2o.NodeH2OTest").edge(1, 2).edge(2, 3).edge(3, 4).json(), "")
    // Set before execute, as an earlier estimator node would have handed it over.
    workflow.getNode(2).asInstanceOf[NodeH2OModelSave].hexModel = model
    val ctx = new WorkflowContext
    workflow.execute(new JobContextImpl(spark, ctx))
    val saved = parse(ctx.messages).asScala.find(_.get("type").asText == "modelSave").get
    // The save node reports the MOJO path as the directory plus the model key, and the key as
    // model_uuid.
    val mojo = dir + "/" + model._key
    assertEquals(model._key.toString, saved.get("model_uuid").asText)
    assertEquals(mojo, saved.get("path").asText)
    assertTrue(Files.size(Paths.get(mojo)) > 0)
    assertTrue(texts(parse(ctx.messages), 3).contains("Successfully loaded H2O Model from : " + mojo))
    // The load node hands the MOJO it read to node 4, so node 4's mojoModel is what the load
    // produced.
    val loaded = workflow.getNode(4).asInstanceOf[NodeH2O].mojoModel
    val ages = spark.createDataFrame(Seq(Tuple1(17.0), Tuple1(45.0))).toDF("age")
    val clusters = loaded.transform(ages).select("prediction").collect().map(_.get(0).toString).toSeq
    // The same two ages scored by the in-memory model through an H2O frame must give the same
    // clusters in the same row order.
    assertEquals(h2o.asSparkFrame(model.score(h2o.asH2OFrame(ages))).collect().map(_.get(0).toString).toSeq, clusters)

    // no model handed in: the path is the MOJO itself
    val out = chain("fire.nodes.h2o.NodeH2OModelLoad", "path", mojo).run()
    assertTrue(texts(out, 2).contains("Successfully loaded H2O Model from : " + mojo))
    // The load node passes the incoming frame on unchanged.
    assertEquals(people, table(out, 3))
  }

  @Test
  def xgboostScoreAddsTheLoadedModelsClassProbabilities(): Unit = {
    // examples/h2o-workflow.json: the adult rows -> NodeH2OModelLoad (its XGBoost MOJO) -> NodeH2OXGBoostScore -> print (6)
    val json = new String(Files.readAllBytes(Paths.get("examples/h2o-workflow.json")))
    // The workflow is parsed separately only to read node 6's input schema.
    val workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(json, "")
    val ctx = new WorkflowContext
    WorkflowExecuteUI.execute(json, ctx, false)
    val rows = table(parse(ctx.messages), 6).asScala
    assertEquals(workflow.getInputSchema(workflow, 6).get(0).getColNames.mkString(","), rows.head)
    assertTrue(rows.head.endsWith(",p0,p1"), rows.head)
    // p0 and p1 are the last two columns, and each row's pair must sum to 1 within 1e-6.
    val p = rows.tail.map(_.split(",").takeRight(2).map(_.toDouble))
    p.foreach(r => assertEquals(1.0, r(0) + r(1), 1e-6))
    // More than one distinct p0 shows the probabilities vary from row to row.
    assertTrue(p.map(_(0)).distinct.size > 1, p.map(_.toSeq).toString)
  }
}
