package fire.httpserver;

import fire.workflowengine.FireSchema;

public class HiveSchemaUtil {

	/**
	 * The schema of the table named "hive:db:table" in the session's catalog; a column also in
	 * currentSchema keeps the type chosen there.
	 */
	public static FireSchema getHiveSchema(ConfigurationService cs, String hiveTable, FireSchema currentSchema, String userName) {
		String[] parts = hiveTable.split(":");
		FireSchema schema = FireSchemaUtil.toFireSchema(SparkContextGateway.session().table(parts[1] + "." + parts[2]).schema(), false);
		return FireSchemaUtil.keepTypes(schema, currentSchema);
	}
}
