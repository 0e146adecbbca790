package fire.nodes.sessionize

import java.sql.Timestamp

/**
 * Case class representing the raw access data.
 */
case class Access(ts: Timestamp, ipAddress: String)
