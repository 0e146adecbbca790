/*
 * Serializable holder of model_uuid and path, sent as JSON by WorkflowContext.outModelSave.
 */
package fire.output;

import java.io.Serializable;

public class OutputModelSave implements Serializable {
	private static final long serialVersionUID = 1L;
	public String model_uuid;
	public String path;
}
