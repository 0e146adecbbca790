/*
 * Turns node outputs into JSON messages. Each message carries the type, the node's id and name,
 * and either fields of its own or the fields of an output object. send logs every message and
 * appends it to messages. Subclasses extend send to deliver messages elsewhere, so every out
 * method reaches them through that one method.
 */
package fire.workflowengine;

import fire.output.OutputModelSave;
import fire.output.OutputTable;
import fire.output.OutputText;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Receives the outputs of the nodes while a workflow runs: each one is logged as JSON and kept.
 */
public class WorkflowContext implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(WorkflowContext.class);
	/**
	 * A single static ObjectMapper is shared by all instances.
	 */
	protected static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Holds the JSON text of each message in send order. Appends are synchronized on the list
	 * itself.
	 */
	public final ArrayList<String> messages = new ArrayList<>();

	public void out(Node node, String text) {
		// The short form sends resultType 1.
		out(node, text, 1);
	}

	public void out(Node node, String text, int resultType) {
		ObjectNode message = message(node, "text");
		message.put("text", text);
		message.put("resultType", resultType);
		send(message);
	}

	public void outText(Node node, OutputText text) {
		send(payload(node, "text", text));
	}

	public void outTable(Node node, OutputTable table) {
		send(payload(node, "table", table));
	}

	public void outModelSave(Node node, OutputModelSave modelSave) {
		send(payload(node, "modelSave", modelSave));
	}

	public void outFailure(Node node, String text) {
		ObjectNode message = message(node, "failure");
		message.put("text", text);
		send(message);
	}

	public void outThrowable(Node node, Throwable throwable) {
		ObjectNode message = message(node, "exception");
		// A throwable without a message gives the text "null".
		message.put("text", String.valueOf(throwable.getMessage()));
		message.put("stackTrace", ExceptionUtils.getStackTrace(throwable));
		send(message);
	}

	private ObjectNode message(Node node, String type) {
		ObjectNode message = mapper.createObjectNode();
		message.put("type", type);
		message.put("id", node.id);
		message.put("name", node.name);
		return message;
	}

	private ObjectNode payload(Node node, String type, Object output) {
		ObjectNode message = message(node, type);
		// setAll copies every property of the output and overwrites keys that already exist.
		// OutputTable's own id and name therefore replace the node's id and name in the message.
		message.setAll((ObjectNode) mapper.valueToTree(output));
		return message;
	}

	/**
	 * The message is serialized once, and the same string is both logged and kept.
	 */
	protected void send(ObjectNode message) {
		String json = message.toString();
		logger.info(json);
		synchronized (messages) {
			messages.add(json);
		}
	}
}
