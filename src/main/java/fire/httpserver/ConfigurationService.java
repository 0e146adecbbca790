package fire.httpserver;

/**
 * The settings the front end sends with each request.
 */
public class ConfigurationService {

	public String app_postMessageURL;
	public String hive_JDBC_DB_URL;
	// the default file system, e.g. hdfs://namenode:8020; null uses the one the Hadoop configuration names
	public String fs_defaultFS;
}
