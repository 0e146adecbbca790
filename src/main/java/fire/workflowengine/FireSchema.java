/*
 * Describes a dataset as three parallel arrays, in which index i of each gives a column's name,
 * type and ML type. addColumn and removeColumn replace all three arrays with resized copies, so
 * the arrays stay the same length. The static methods convert between Type, Spark DataType and
 * MLType.
 */
package fire.workflowengine;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

/**
 * Column names, types and machine-learning types of a dataset, as the nodes see them before the
 * workflow runs.
 */
public class FireSchema implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		STRING, INTEGER, LONG, DOUBLE, FLOAT, BOOLEAN, DATE, TIMESTAMP;

		public String getName() {
			return name();
		}
	}

	public enum MLType {
		NUMERIC, TEXT
	}

	/**
	 * All three arrays must stay the same length and aligned by index. Code that assigns them
	 * directly has to keep that rule.
	 */
	public String[] colNames = new String[0];
	public Type[] colTypes = new Type[0];
	public MLType[] colMLTypes = new MLType[0];

	public FireSchema() {
	}

	public String[] getColNames() {
		return colNames;
	}

	public Type[] getColTypes() {
		return colTypes;
	}

	public MLType[] getColMLTypes() {
		return colMLTypes;
	}

	/**
	 * The lookup ignores case and trims the argument but not the stored names. It returns the
	 * first match, or -1 when there is none. A null colName throws only if there is at least one
	 * column to compare.
	 */
	public int getColIdx(String colName) {
		for (int i = 0; i < colNames.length; i++) {
			if (colNames[i].equalsIgnoreCase(colName.trim())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each call copies all three arrays, one element longer, and adds no check for a name that
	 * already exists.
	 */
	public void addColumn(String colName, Type type, MLType mlType) {
		colNames = Arrays.copyOf(colNames, colNames.length + 1);
		colTypes = Arrays.copyOf(colTypes, colTypes.length + 1);
		colMLTypes = Arrays.copyOf(colMLTypes, colMLTypes.length + 1);
		colNames[colNames.length - 1] = colName;
		colTypes[colTypes.length - 1] = type;
		colMLTypes[colMLTypes.length - 1] = mlType;
	}

	public void removeColumn(String colName) {
		int idx = getColIdx(colName);
		if (idx < 0) {
			return;
		}
		colNames = remove(colNames, idx);
		colTypes = remove(colTypes, idx);
		colMLTypes = remove(colMLTypes, idx);
	}

	/**
	 * For [a,b,c] and idx 1, copyOf gives [a,b], and arraycopy then moves c into slot 1, giving
	 * [a,c].
	 */
	private static <T> T[] remove(T[] arr, int idx) {
		T[] result = Arrays.copyOf(arr, arr.length - 1);
		System.arraycopy(arr, idx + 1, result, idx, arr.length - idx - 1);
		return result;
	}

	public static DataType getSparkSQLType(Type type) {
		switch (type) {
		case INTEGER: return DataTypes.IntegerType;
		case LONG: return DataTypes.LongType;
		case DOUBLE: return DataTypes.DoubleType;
		case FLOAT: return DataTypes.FloatType;
		case BOOLEAN: return DataTypes.BooleanType;
		case DATE: return DataTypes.DateType;
		case TIMESTAMP: return DataTypes.TimestampType;
		default: return DataTypes.StringType;
		}
	}

	/**
	 * Tries each Type in declaration order and returns the first whose Spark type equals dataType.
	 * Spark types with no counterpart, such as decimals or arrays, become STRING.
	 */
	public static Type getType(DataType dataType) {
		for (Type type : Type.values()) {
			if (getSparkSQLType(type).equals(dataType)) {
				return type;
			}
		}
		return Type.STRING;
	}

	/**
	 * valueOf throws IllegalArgumentException for a name that is not one of the enum's constants.
	 */
	public static Type getType(String typeName) {
		return Type.valueOf(typeName.trim().toUpperCase());
	}

	/**
	 * STRING, DATE and TIMESTAMP count as TEXT. Every other type, BOOLEAN included, counts as
	 * NUMERIC.
	 */
	public static MLType getMLType(Type type) {
		return type == Type.STRING || type == Type.DATE || type == Type.TIMESTAMP ? MLType.TEXT : MLType.NUMERIC;
	}
}
