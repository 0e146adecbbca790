package fire.httpserver;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.sql.catalog.Column;
import org.apache.spark.sql.catalog.Database;
import org.apache.spark.sql.catalog.Table;

/**
 * The Hive functions of the server, on the catalog of its Spark session. Parameters: db (blank is
 * "default"), table, numRows, ddl.
 */
public class FireServerUtilHive {

	private static String db(HashMap<String, String> parameters) {
		String db = parameters.get("db");
		return db == null || db.trim().isEmpty() ? "default" : db.trim();
	}

	private static String table(HashMap<String, String> parameters) {
		return db(parameters) + "." + parameters.get("table");
	}

	/** A JSON array of the names of the databases. */
	public static String hive_listAllDatabases(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		ArrayList<String> names = new ArrayList<>();
		for (Database database : SparkContextGateway.session().catalog().listDatabases().collectAsList()) {
			names.add(database.name());
		}
		return HttpSerialization.tojson(names);
	}

	/** A JSON array of the names of the tables in db. */
	public static String hive_listAllTables(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		ArrayList<String> names = new ArrayList<>();
		for (Table table : SparkContextGateway.session().catalog().listTables(db(parameters)).collectAsList()) {
			if (!table.isTemporary()) {
				names.add(table.name());
			}
		}
		return HttpSerialization.tojson(names);
	}

	/** A JSON array of the columns of db.table: name and Hive type. */
	public static String hive_getTableFields(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		ArrayList<String[]> fields = new ArrayList<>();
		for (Column column : SparkContextGateway.session().catalog().listColumns(table(parameters)).collectAsList()) {
			fields.add(new String[] { column.name(), column.dataType() });
		}
		return HttpSerialization.tojson(fields);
	}

	/** The FireSchema of db.table. */
	public static String hive_getTableSchema(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		return HttpSerialization.tojson(HiveSchemaUtil.getHiveSchema(cs, "hive:" + db(parameters) + ":" + parameters.get("table"), null, userName));
	}

	/** The first numRows (10) rows of db.table, as SampleData. */
	public static String hive_getTableRows(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		String numRows = parameters.get("numRows");
		return HttpSerialization.tojson(SparkContextGateway.sampleData(SparkContextGateway.session().table(table(parameters)),
				numRows == null ? 10 : Integer.parseInt(numRows), false));
	}

	/** Runs the statement ddl. */
	public static String hive_executeDDL(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		SparkContextGateway.session().sql(parameters.get("ddl"));
		return "success";
	}
}
