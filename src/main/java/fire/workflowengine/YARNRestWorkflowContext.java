/*
 * Adds the job id to each message before the base class logs and keeps it. It then POSTs the JSON
 * to postbackUrl, one connection per message, and waits for the reply code. A missing URL skips
 * the post. A failed post is logged and not thrown, so it never stops the node that sent the
 * output. hiveUrl is only stored here.
 */
package fire.workflowengine;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Also posts each output, with the job id, to the web server at postbackUrl.
 */
public class YARNRestWorkflowContext extends WorkflowContext {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(YARNRestWorkflowContext.class);

	public String postbackUrl;
	public String jobId;
	public String hiveUrl;

	public YARNRestWorkflowContext(String postbackUrl, String jobId, String hiveUrl) {
		this.postbackUrl = postbackUrl;
		this.jobId = jobId;
		this.hiveUrl = hiveUrl;
	}

	@Override
	protected void send(ObjectNode message) {
		// The id is added before super.send, so the logged and kept copy carries it too.
		message.put("jobId", jobId);
		super.send(message);
		if (postbackUrl == null || postbackUrl.trim().isEmpty()) {
			return;
		}
		try {
			String url = postbackUrl.contains("://") ? postbackUrl : "http://" + postbackUrl;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(message.toString().getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode blocks until the server answers.
			logger.debug("Postback answered " + connection.getResponseCode());
			connection.disconnect();
		} catch (Exception ex) {
			logger.error("Could not post the message to " + postbackUrl + " : " + ex);
		}
	}
}
