package fire.httpserver;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class SparkPathUtil {

	/**
	 * The path qualified against the default file system, e.g. file:/home/alice/data.csv.
	 */
	public static String getSparkPath(ConfigurationService cs, String path, String userName) throws Exception {
		return fileSystem(cs).makeQualified(new Path(path)).toString();
	}

	/**
	 * The configuration's default file system, else the one the Hadoop configuration names.
	 */
	static FileSystem fileSystem(ConfigurationService cs) throws Exception {
		Configuration conf = InferClusterConfig.hadoopConfiguration();
		if (cs.fs_defaultFS == null || cs.fs_defaultFS.trim().isEmpty()) {
			return FileSystem.get(conf);
		}
		return FileSystem.get(URI.create(cs.fs_defaultFS.trim()), conf);
	}
}
