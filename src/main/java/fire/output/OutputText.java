/*
 * Serializable text output tagged with a node id and name; WorkflowContext.outText copies its
 * three fields into a JSON message.
 */
package fire.output;

import java.io.Serializable;

public class OutputText implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String text;

	public OutputText(int id, String name, String text) {
		this.id = id;
		this.name = name;
		this.text = text;
	}
}
