package fire.codegeneration;

import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

public class CodeGenerationUtil {

	/**
	 * The variable holding the output of the node's first parent.
	 */
	public static String getfirstinputdf(Workflow workflow, Node node) {
		if (node.prevNodes.isEmpty()) {
			return "df_input_" + node.id;
		}
		return getoutputdf(workflow, node.prevNodes.get(0));
	}

	public static String getoutputdf(Workflow workflow, Node node) {
		return "df_" + node.id;
	}

	/**
	 * Adds each line of code indented numTabs levels; a line starting with "." continues the
	 * statement of the line before it.
	 */
	public static void addCode(StringBuffer sb, String code, int numTabs) {
		String indent = "";
		for (int i = 0; i < numTabs; i++) {
			indent += "    ";
		}
		for (String line : code.replaceAll("\\s*\n\\s*(?=\\.)", "").split("\n")) {
			sb.append(indent).append(line).append("\n");
		}
	}
}
