/*
 * Turns Spark StructTypes into FireSchemas and merges them with a schema the user has already
 * edited. getSchemaForPath reads the data through SparkContextGateway.read, converts its schema
 * with toFireSchema, and then lets keepTypes put back the types chosen in currentSchema.
 */
package fire.httpserver;

import fire.context.DatabricksContextNew;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.workflowengine.FireSchema;

import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class FireSchemaUtil {

	/**
	 * The schema of the data at path, read as datasetType (a blank type is worked out from the path);
	 * a column also in currentSchema keeps the type chosen there.
	 */
	public static FireSchema getSchemaForPath(DatabricksContextNew databricksContext, ConfigurationService cs, String path,
			String delimiter, String filterLinesContaining, boolean header, String datasetType, FireSchema currentSchema,
			String userName, boolean dropSpecialCharacterInColumnName) throws Exception {
		StructType schema = SparkContextGateway.read(cs, path, delimiter, filterLinesContaining, header, datasetType, userName).schema();
		return keepTypes(toFireSchema(schema, dropSpecialCharacterInColumnName), currentSchema);
	}

	static FireSchema toFireSchema(StructType schema, boolean dropSpecialCharacterInColumnName) {
		FireSchema fireSchema = new FireSchema();
		for (StructField field : schema.fields()) {
			// Example: "Unit Price ($)" becomes "UnitPrice", because only letters, digits and
			// underscores stay.
			String name = dropSpecialCharacterInColumnName ? field.name().replaceAll(NodeDatasetCSV.SPECIAL_CHARACTERS, "") : field.name();
			FireSchema.Type type = FireSchema.getType(field.dataType());
			fireSchema.addColumn(name, type, FireSchema.getMLType(type));
		}
		return fireSchema;
	}

	static FireSchema keepTypes(FireSchema schema, FireSchema currentSchema) {
		// A null currentSchema leaves the schema as inferred. Columns are matched by name, and a
		// column that currentSchema lacks (getColIdx below 0) keeps its inferred type. The schema
		// is changed in place and returned.
		for (int i = 0; currentSchema != null && i < schema.colNames.length; i++) {
			int idx = currentSchema.getColIdx(schema.colNames[i]);
			if (idx >= 0) {
				schema.colTypes[i] = currentSchema.colTypes[idx];
				// The ML type is derived again from the kept type so that the two stay consistent.
				schema.colMLTypes[i] = FireSchema.getMLType(schema.colTypes[i]);
			}
		}
		return schema;
	}
}
