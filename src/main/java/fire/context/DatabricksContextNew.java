package fire.context;

import java.io.Serializable;

/**
 * How to reach a Databricks cluster, as the front end gives it.
 */
public class DatabricksContextNew implements Serializable {
	private static final long serialVersionUID = 1L;

	public String userName;
	public String password;
	public String jdbcUrl;

	@Override
	public String toString() {
		return "DatabricksContextNew [userName=" + userName + ", jdbcUrl=" + jdbcUrl + "]";
	}
}
