/*
 * Builds a runnable Workflow from the front end's workflow JSON in one pass. The JSON is read into
 * WorkflowUI, and each NodeUI becomes a Node created by reflection from its class name. Each
 * field's string value has its ${name} references replaced, is converted to the target type, and
 * is applied through a setter or a public field. Edges are linked only after every node exists, so
 * both ends can be looked up by id. Variables come from the workflow's own parameters string, and
 * the variables passed in override them.
 */
package fire.workflowui;

import fire.execute.WorkflowExecuteUI;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns the workflow JSON into a Workflow of Node objects: each node's fields are set from their
 * string values, with ${name} replaced from the variables.
 */
public class WorkflowSerializer {

	/**
	 * Group 1 is the text between ${ and the first }, so "${a}${b}" gives two separate matches.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	public static Workflow toFireWorkflowFromWorkflowUIJson(String json, String vars) throws Exception {
		return toFireWorkflowFromWorkflowUIJson(json, WorkflowExecuteUI.varsStringtoProperties(vars));
	}

	/**
	 * Hands the call on unchanged, so code generation gets the same Workflow as execution.
	 */
	public static Workflow toFireWorkflowFromWorkflowUIJsonPysparkCodeGeneration(String json, String vars) throws Exception {
		return toFireWorkflowFromWorkflowUIJson(json, vars);
	}

	public static Workflow toFireWorkflowFromWorkflowUIJson(String json, Properties vars) throws Exception {
		WorkflowUI workflowUI = WorkflowUI.fromJSON(json);
		Properties allVars = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());
		// Caller variables are put in after the workflow's parameters, so a name defined in both
		// takes the caller's value.
		if (vars != null) {
			allVars.putAll(vars);
		}

		Workflow workflow = new Workflow();
		workflow.name = workflowUI.name;
		workflow.uuid = workflowUI.uuid;
		for (WorkflowUI.NodeUI nodeUI : workflowUI.nodes) {
			Node node;
			try {
				// Needs a no-argument constructor. Only ClassNotFoundException is rewrapped with
				// the class name; other reflection failures, and a class that is not a Node,
				// surface as thrown.
				node = (Node) Class.forName(nodeUI.nodeClass).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException ex) {
				throw new Exception("Node class not found : " + nodeUI.nodeClass, ex);
			}
			// Ids are strings in the JSON and are trimmed first, so " 3" becomes node 3; a
			// non-numeric id throws NumberFormatException.
			node.id = Integer.parseInt(nodeUI.id.trim());
			node.name = nodeUI.name;
			for (WorkflowUI.FieldUI field : nodeUI.fields) {
				// A field with no name or no value is skipped, so the node keeps its own default.
				if (field.name != null && field.value != null) {
					setField(node, field.name, replaceVariables(field.value, allVars));
				}
			}
			workflow.nodes.add(node);
		}
		for (WorkflowUI.EdgeUI edge : workflowUI.edges) {
			// Edge ends are parsed the same way as node ids, so "2" finds the node whose id was
			// parsed from "2".
			Node source = workflow.getNode(Integer.parseInt(edge.source.trim()));
			Node target = workflow.getNode(Integer.parseInt(edge.target.trim()));
			// Both directions are linked, so each node knows its successors and predecessors.
			source.nextNodes.add(target);
			target.prevNodes.add(source);
		}
		return workflow;
	}

	private static String replaceVariables(String value, Properties vars) {
		Matcher matcher = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// An unknown name falls back to the whole match, so the text "${name}" stays as it
			// was. The name is trimmed, so "${ adultAge }" looks up adultAge. Example: with
			// adultAge=30, "age >= ${adultAge}" becomes "age >= 30".
			String replacement = vars.getProperty(matcher.group(1).trim(), matcher.group());
			// quoteReplacement makes a '$' or '\' in a variable's value copy literally instead of
			// being read as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static void setField(Node node, String name, String value) throws Exception {
		// Example: "outputCol" gives "setOutputCol".
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// getMethods includes inherited public setters. The first matching one-argument setter
		// with a convertible type wins.
		for (Method method : node.getClass().getMethods()) {
			if (method.getName().equals(setterName) && method.getParameterCount() == 1
					&& isConvertible(method.getParameterTypes()[0])) {
				Object converted = convert(value, method.getParameterTypes()[0]);
				if (converted != null) {
					method.invoke(node, converted);
				}
				// Returns even when the conversion gave null, so a public field of the same name
				// is not tried after a setter matched.
				return;
			}
		}
		Field field;
		try {
			// getField sees only public fields, inherited ones included; a name with neither a
			// setter nor a public field is ignored silently.
			field = node.getClass().getField(name);
		} catch (NoSuchFieldException ex) {
			return; // a field this node does not have
		}
		if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || !isConvertible(field.getType())) {
			return;
		}
		Object converted = convert(value, field.getType());
		if (converted != null) {
			field.set(node, converted);
		}
	}

	/**
	 * Whether a field of this type is set from its string value (and written by Workflow.tojson).
	 */
	public static boolean isConvertible(Class<?> type) {
		// Boolean is listed on its own because it is not a Number. Types accepted here that
		// convert has no branch for, such as char or BigDecimal, are accepted but converted to
		// null.
		return type == String.class || type == String[].class || type.isPrimitive() || type.isEnum()
				|| Number.class.isAssignableFrom(type) || type == Boolean.class;
	}

	/**
	 * The value converted to type; null leaves the field as it is, as for a blank number.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String value, Class<?> type) throws Exception {
		if (type == String.class) {
			return value;
		}
		if (type == String[].class) {
			// A value starting with '[' is parsed as a JSON array, so "[\"ip\",\"joined\"]" gives
			// {ip, joined}; any other text becomes a one-element array holding the untrimmed
			// value.
			if (value.trim().startsWith("[")) {
				return new ObjectMapper().readValue(value, String[].class);
			}
			return new String[] { value };
		}
		// Strings and string arrays return before this trim and blank check, so an empty value
		// still sets a String field to "".
		String v = value.trim();
		if (v.isEmpty()) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(v);
		}
		if (type == long.class || type == Long.class) {
			return Long.parseLong(v);
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(v);
		}
		if (type == float.class || type == Float.class) {
			return Float.parseFloat(v);
		}
		if (type == boolean.class || type == Boolean.class) {
			// Anything other than "true", in any letter case, gives false.
			return Boolean.parseBoolean(v);
		}
		if (type.isEnum()) {
			// The text must equal a constant's name exactly, letter case included; otherwise
			// IllegalArgumentException is thrown.
			return Enum.valueOf((Class<Enum>) type, v);
		}
		// Reached by the other accepted types, such as char or BigDecimal, whose fields then keep
		// their values.
		return null;
	}
}
