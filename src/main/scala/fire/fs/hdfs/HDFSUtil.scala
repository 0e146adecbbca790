package fire.fs.hdfs

import fire.nodes.h2o.H2OHelper
import org.apache.hadoop.fs.Path

object HDFSUtil {

  /**
   * The path to read or write: a path with a scheme or an absolute one as given; a relative one
   * under homeDir when that is set, else under the user's home on the cluster, else as given (the
   * working directory).
   */
  def getHDFSPath(runningOnCluster: Boolean, homeDir: String, path: String, userName: String): String = {
    val p = new Path(path)
    if (p.isAbsolute || p.toUri.getScheme != null) path
    else if (!H2OHelper.isEmpty(homeDir)) new Path(homeDir, p).toString
    else if (runningOnCluster) new Path("/user/" + userName, p).toString
    else path
  }
}
