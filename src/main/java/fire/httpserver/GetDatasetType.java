/*
 * Guesses the dataset type of a path on the configured file system from a file extension. For a
 * folder, such as a Spark output directory, it looks at a data file inside it.
 */
package fire.httpserver;

import fire.workflowengine.DatasetType;

import java.util.Arrays;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class GetDatasetType {

	/**
	 * By the extension of the file, or of the first data file in a folder (names starting with _ or
	 * . are not data).
	 */
	public static DatasetType getDatasetTypeOfPath(ConfigurationService cs, String path, String userName) throws Exception {
		FileSystem fs = SparkPathUtil.fileSystem(cs);
		String name = new Path(path).getName();
		if (fs.getFileStatus(new Path(path)).isDirectory()) {
			// Skipping _ and . names passes over markers such as _SUCCESS and hidden checksum
			// files.
			FileStatus[] statuses = fs.listStatus(new Path(path), p -> !p.getName().startsWith("_") && !p.getName().startsWith("."));
			// FileStatus sorts by path, so the file chosen does not depend on the order of the
			// listing.
			Arrays.sort(statuses);
			// A folder with no data file keeps this empty name, which gives UNKNOWN.
			name = "";
			for (FileStatus status : statuses) {
				if (status.isFile()) {
					name = status.getPath().getName();
					break;
				}
			}
		}
		// Only the last extension counts, lowercased: "part-0.snappy.parquet" gives parquet, and
		// "Data.CSV" gives csv.
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		switch (ext) {
		case "csv": case "tsv": case "txt": return DatasetType.CSV;
		case "json": return DatasetType.JSON;
		case "parquet": return DatasetType.PARQUET;
		case "orc": return DatasetType.ORC;
		case "xls": case "xlsx": return DatasetType.EXCEL;
		default: return DatasetType.UNKNOWN;
		}
	}
}
