package fire.samplecode

import java.io.ByteArrayOutputStream

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs in a JVM of its own (see pom.xml): the program stops the H2O node of its JVM. */
class H2OKmeansTest {

  @Test
  def runsOnTheSampleData(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(H2OKmeans.main(Array()))
    assertTrue(out.toString.contains("Getting Kmeans Model Summary:"), out.toString)
    assertTrue(out.toString.contains("|native_country|predict|"), out.toString)
  }
}
