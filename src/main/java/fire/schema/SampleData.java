package fire.schema;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The first rows of a dataset, as strings.
 */
public class SampleData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String[] colNames = new String[0];
	public ArrayList<String[]> rows = new ArrayList<>();
}
