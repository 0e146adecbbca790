package fire.httpserver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The file functions of the server, on the configuration's default file system. Each reads its
 * paths from the request parameters named below; those that change something answer "true" or
 * "false".
 */
public class FireServerUtilHdfs {

	private static String param(HashMap<String, String> parameters, String name) throws Exception {
		String value = parameters.get(name);
		if (value == null) {
			throw new Exception("The parameter " + name + " is missing");
		}
		return value;
	}

	private static Path path(HashMap<String, String> parameters, String name) throws Exception {
		return new Path(param(parameters, name));
	}

	/** path: a JSON array of the entries of the folder. */
	public static String hdfs_listEntries(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		ArrayList<Map<String, Object>> entries = new ArrayList<>();
		for (FileStatus status : SparkPathUtil.fileSystem(cs).listStatus(path(parameters, "path"))) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("name", status.getPath().getName());
			entry.put("path", status.getPath().toString());
			entry.put("isDir", status.isDirectory());
			entry.put("length", status.getLen());
			entry.put("modificationTime", status.getModificationTime());
			entry.put("owner", status.getOwner());
			entry.put("group", status.getGroup());
			entry.put("permission", status.getPermission().toString());
			entries.add(entry);
		}
		return HttpSerialization.tojson(entries);
	}

	/** path: the text of the file. */
	public static String hdfs_openFile(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		try (InputStream in = SparkPathUtil.fileSystem(cs).open(path(parameters, "path"))) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/** localPath (a file on the server's machine) copied to path. */
	public static String hdfs_uploadFile(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		try (InputStream in = new FileInputStream(param(parameters, "localPath"))) {
			return hdfs_uploadFile(userName, cs, param(parameters, "path"), in);
		}
	}

	public static String hdfs_uploadFile(String userName, ConfigurationService cs, String path, InputStream in) throws Exception {
		try (OutputStream out = SparkPathUtil.fileSystem(cs).create(new Path(path), true)) {
			IOUtils.copy(in, out);
		}
		return "true";
	}

	/** path copied to localPath on the server's machine. */
	public static String hdfsDownloadFile(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		SparkPathUtil.fileSystem(cs).copyToLocalFile(false, path(parameters, "path"), path(parameters, "localPath"), true);
		return "true";
	}

	/** path: the folder, and its missing parents. */
	public static String hdfs_createDir(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		return String.valueOf(SparkPathUtil.fileSystem(cs).mkdirs(path(parameters, "path")));
	}

	/** path: the folder, owned by owner (else userName) and group. */
	public static String hdfs_createDirAndSetOwnership(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		FileSystem fs = SparkPathUtil.fileSystem(cs);
		Path path = path(parameters, "path");
		boolean created = fs.mkdirs(path);
		String owner = parameters.get("owner");
		fs.setOwner(path, owner == null ? userName : owner, parameters.get("group"));
		return String.valueOf(created);
	}

	/** path: the file, or the folder with all it holds. */
	public static String hdfs_deleteFile(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		return String.valueOf(SparkPathUtil.fileSystem(cs).delete(path(parameters, "path"), true));
	}

	/** content written to the new file fileName in the folder path; answers the file's path. */
	public static String hdfs_writeToNewFileInDir(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		Path file = new Path(path(parameters, "path"), path(parameters, "fileName"));
		String content = parameters.get("content");
		try (OutputStream out = SparkPathUtil.fileSystem(cs).create(file, false)) {
			out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
		}
		return file.toString();
	}

	/** path: whether it exists. */
	public static String hdfsIsFileAvailable(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		return String.valueOf(SparkPathUtil.fileSystem(cs).exists(path(parameters, "path")));
	}

	/** path renamed to newPath. */
	public static String hdfsRenameFile(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		return String.valueOf(SparkPathUtil.fileSystem(cs).rename(path(parameters, "path"), path(parameters, "newPath")));
	}

	/** paths renamed to newPaths (JSON arrays, in order): whether all were. */
	public static String hdfsRenameMultipleFile(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		String[] paths = mapper.readValue(param(parameters, "paths"), String[].class);
		String[] newPaths = mapper.readValue(param(parameters, "newPaths"), String[].class);
		boolean renamed = paths.length == newPaths.length;
		for (int i = 0; i < paths.length && i < newPaths.length; i++) {
			renamed &= SparkPathUtil.fileSystem(cs).rename(new Path(paths[i]), new Path(newPaths[i]));
		}
		return String.valueOf(renamed);
	}

	/** path gets permission, octal (755) or symbolic (u=rwx,go=rx). */
	public static String hdfsChangeFilePermission(String userName, ConfigurationService cs, HashMap<String, String> parameters) throws Exception {
		SparkPathUtil.fileSystem(cs).setPermission(path(parameters, "path"), new FsPermission(param(parameters, "permission")));
		return "true";
	}
}
