/*
 * Reads a whole text file into one UTF-8 string: from the local disk, from whichever Hadoop file
 * system the path's scheme selects, or from DBFS through its local mount.
 */
package fire.execute;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ReadFile {

	public static String readFileFromLocalFilesystem(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public static String readFileFromHDFS(String path) throws IOException {
		Path hdfsPath = new Path(path);
		FileSystem fs = hdfsPath.getFileSystem(new Configuration());
		try (InputStream in = fs.open(hdfsPath)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * dbfs:/x is read from its local mount, /dbfs/x.
	 */
	public static String readFileFromDBFS(String path) throws IOException {
		// A path that does not start with dbfs: is read from the local disk unchanged.
		return readFileFromLocalFilesystem(path.replaceFirst("^dbfs:", "/dbfs"));
	}
}
