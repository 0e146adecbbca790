/*
 * Returns the message of the deepest cause of a throwable. It falls back to the throwable itself,
 * and to toString() when that cause has no message.
 */
package fire.util.error;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExceptionUtil {

	public static String getMessageToDisplay(Throwable throwable) {
		Throwable root = ExceptionUtils.getRootCause(throwable);
		if (root == null) {
			root = throwable;
		}
		return root.getMessage() != null ? root.getMessage() : root.toString();
	}
}
