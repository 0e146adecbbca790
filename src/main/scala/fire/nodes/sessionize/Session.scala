package fire.nodes.sessionize

/**
 * Case class representing the sessionized data.
 */
case class Session(ipAddress: String, accessCount: Int, duration: Long)
