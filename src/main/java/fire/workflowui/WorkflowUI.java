/*
 * Jackson binds the front end's workflow JSON into these public fields. Node ids, edge ends, field
 * values and parameters stay raw strings, and the caller parses them. The node and edge lists
 * start empty, so JSON without those keys still gives lists that can be iterated.
 */
package fire.workflowui;

import java.util.ArrayList;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The workflow JSON as the web front end writes it; keys not named here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowUI {

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FieldUI {
		public String name;
		public String value;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NodeUI {
		/**
		 * Kept as text; WorkflowSerializer trims and parses it as an int.
		 */
		public String id;
		public String name;
		public String nodeClass;
		public ArrayList<FieldUI> fields = new ArrayList<>();
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class EdgeUI {
		public String source;
		public String target;
	}

	public String name;
	public String uuid;
	/**
	 * One string of variable settings, turned into Properties by the caller.
	 */
	public String parameters;
	public ArrayList<NodeUI> nodes = new ArrayList<>();
	public ArrayList<EdgeUI> edges = new ArrayList<>();

	public static WorkflowUI fromJSON(String json) throws Exception {
		return new ObjectMapper().readValue(json, WorkflowUI.class);
	}

	public String getParameters() {
		return parameters;
	}
}
