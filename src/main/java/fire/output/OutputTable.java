package fire.output;

import java.io.Serializable;

public class OutputTable implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String title;
	public String[][] cellValues; // the first row holds the column headers
	public int resultType;
}
