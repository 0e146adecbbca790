package fire.workflowengine;

/**
 * The format of the data at a path.
 */
public enum DatasetType {
	CSV, JSON, PARQUET, ORC, EXCEL, UNKNOWN
}
