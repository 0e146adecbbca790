/*
 * Abstract subclass of Node that adds nothing beyond constructors passing straight through to
 * Node.
 */
package fire.nodes.etl;

import fire.workflowengine.Node;

public abstract class NodeETL extends Node {
	private static final long serialVersionUID = 1L;

	public NodeETL() {
		super();
	}

	public NodeETL(int nodeId, String name) {
		super(nodeId, name);
	}
}
