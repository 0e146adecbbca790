/*
 * These tests drive validation nodes through small workflows and check what they report and
 * output. NodeCompareDatasets compares the people rows with a second CSV through three print
 * nodes; NodeSchemaValidation checks people against rule lines. The assertions read the node's
 * posted texts and the printed tables.
 */
package fire.nodes.validation

import fire.TestWorkflows
import fire.TestWorkflows.{PEOPLE_COLS, PEOPLE_TYPES, chain, table, texts}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ValidationNodesTest {

  /** ageLast: the second dataset goes through a cast of age to its own type, which moves age last. */
  private def compare(secondTypes: String, ageLast: Boolean = false) = {
    // Node 3 takes people from node 1 and the second CSV from node 2 directly or through node 7;
    // its three outputs go to print nodes 4, 5 and 6.
    val workflow = new TestWorkflows().people(1).csv(2, "src/test/resources/people2.csv", PEOPLE_COLS, secondTypes)
      .node(3, "fire.nodes.validation.NodeCompareDatasets").print(4).print(5).print(6).edge(1, 3)
    if (ageLast) workflow.node(7, "fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"age\"]", "outputColType", "INTEGER")
      .edge(2, 7).edge(7, 3)
    else workflow.edge(2, 3)
    // run executes only after every edge is in place, so the compare node gets both of its inputs.
    workflow.edge(3, 4).edge(3, 5).edge(3, 6).run()
  }

  /**
   * Skips the header, keeps each row's second field and sorts: rows for 4,Dan and 3,Carol give
   * "Carol Dan".
   */
  private def names(rows: java.util.List[String]) = rows.asScala.tail.map(_.split(",")(1) ).sorted.mkString(" ")

  @Test
  def compareDatasetsRunsOnceBothInputsArriveAndSplitsRows(): Unit = {
    val out = compare(PEOPLE_TYPES)
    val said = texts(out, 3)
    assertTrue(said.contains("All Fields DataType matched between datasets."), said.toString)
    assertTrue(said.contains("Number of rows(count) between two dataset is matched and rows(count) is: 4"), said.toString)
    assertEquals("Carol Dan", names(table(out, 4)))
    assertEquals("Carol Eve", names(table(out, 5)))
    assertEquals("Alice Bob", names(table(out, 6)))

    // a field of another type: no row comparison, every next node gets the first dataset
    val mismatched = compare(PEOPLE_TYPES.replace("\"INTEGER\",\"STRING\",\"INTEGER\"", "\"INTEGER\",\"STRING\",\"STRING\""))
    assertTrue(texts(mismatched, 3).contains("Field  age  datatype is not matched, In first dataset type is IntegerType and in second dataset type is StringType."))
    // With a type mismatch all three prints show the four rows of the first dataset.
    for (print <- 4 to 6) assertEquals("Alice Bob Carol Dan", names(table(mismatched, print)))

    // the second dataset's age moved last: rows still compare field by field
    val reordered = compare(PEOPLE_TYPES, ageLast = true)
    assertEquals("Carol Eve", names(table(reordered, 5)))
    assertEquals("Alice Bob", names(table(reordered, 6)))
  }

  @Test
  def schemaValidationReportsAndAddsRequiredColumns(): Unit = {
    // Each rule line gives column name, type, required flag and default value; "string" is
    // reported as STRING.
    val out = chain("fire.nodes.validation.NodeSchemaValidation",
      "validation", "id,INTEGER,true,0\nage,string,false,0\nemail,STRING,true,none").run()
    val said = texts(out, 2)
    assertTrue(said.contains("Schema is not matching for column name: age with input column type is  INTEGER."), said.toString)
    assertTrue(said.contains("Column Name: email is not there in the input dataframe."), said.toString)
    // The report has one row per rule; email, absent from the input, shows null in every column.
    assertEquals(List("Column Name,Column Type,Input Column Type", "id,INTEGER,INTEGER", "age,STRING,INTEGER", "null,null,null").asJava, table(out, 2))
    // The required email column is added last, filled with its default "none".
    assertEquals("id,name,age,ip,joined,email", table(out, 3).get(0))
    assertEquals("3,Carol,45,null,2020-01-30 23:59:59.0,none", table(out, 3).get(3))

    // A rule with only two fields throws, and the message numbers rules from 1.
    val ex = assertThrows(classOf[Exception], () => chain("fire.nodes.validation.NodeSchemaValidation", "validation", "id,INTEGER").run())
    assertEquals("Rule number 1 is missing some field, required fields columnname, columntype, required & deafultvalue.", ex.getMessage)
  }
}
