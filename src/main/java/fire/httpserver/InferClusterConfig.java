package fire.httpserver;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Fills in the configuration from the Hadoop configuration found on this machine: the files on the
 * class path, then those in HADOOP_CONF_DIR.
 */
public class InferClusterConfig {

	public static void infer(ConfigurationService cs) {
		cs.fs_defaultFS = hadoopConfiguration().get("fs.defaultFS");
	}

	static Configuration hadoopConfiguration() {
		Configuration conf = new Configuration();
		String confDir = System.getenv("HADOOP_CONF_DIR");
		if (confDir != null && new File(confDir, "core-site.xml").isFile()) {
			conf.addResource(new Path(new File(confDir, "core-site.xml").getAbsolutePath()));
		}
		return conf;
	}
}
