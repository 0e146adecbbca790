package fire.spark;

import org.apache.spark.sql.SparkSession;

public class CreateSparkContext {

	/**
	 * The session Databricks has already started; elsewhere spark.master must be set, e.g.
	 * -Dspark.master=local[*].
	 */
	public static SparkSession createDatabricks() {
		return SparkSession.builder().getOrCreate();
	}
}
