/*
 * An ordered list of parameter entries, each with the offering node's id, a name, a type and a
 * default kept as text. Workflow.getParametersOfNode threads one instance through the
 * addParametersOfNode of every earlier node. Entries are appended without any check, so duplicates
 * and their order are kept.
 */
package fire.workflowengine;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Parameters that nodes make available to the nodes after them, e.g. NodeCount's count.
 */
public class FireParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class FireParameter implements Serializable {
		private static final long serialVersionUID = 1L;
		public int nodeId;
		public String name;
		public FireSchema.Type type;
		public String defaultValue;
	}

	public ArrayList<FireParameter> parameters = new ArrayList<>();

	public void add(int nodeId, String name, FireSchema.Type type, String defaultValue) {
		FireParameter parameter = new FireParameter();
		parameter.nodeId = nodeId;
		parameter.name = name;
		parameter.type = type;
		parameter.defaultValue = defaultValue;
		parameters.add(parameter);
	}
}
