/*
 * Adds a string column computed per row from an IP address column by a SQL function backed by
 * GeoIPUDF, which is built from the database file at path. The input is queried through the
 * temporary view "nf", and getOutputSchema declares the added column as STRING text.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;

/*
 * Class to get GeoLocation (in the form of country name) of the given IP address
 * */
public class NodeGeoIP_Old extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String ipCol ="ipAddress" ; //Input IP Address Column
	public String geoCol = "geo"; //Output Column
	public String path = "data/GeoIP/GeoIPCity.dat"; //Path to the GeoCity Database

	public NodeGeoIP_Old (){
		
	}
	public NodeGeoIP_Old(int nodeId, String name, String ipAddressColumnName){
		super(nodeId,name);
		this.ipCol = ipAddressColumnName;
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {	
		GeoIPUDF udf = new GeoIPUDF(path);
		// The function is registered on the session under the fixed name geocountryip, which the
		// SQL below calls.
		jobContext.session().udf().register("geocountryip", udf, DataTypes.StringType);

		dataFrame.registerTempTable("nf");
		// With the defaults the query is SELECT *, geocountryip(ipAddress) as geo FROM nf; the
		// column names go into the SQL text unquoted.
		String sql = "SELECT *, geocountryip("+ipCol+") as " + geoCol+ " FROM nf";


		Dataset<Row> results = jobContext.session().sql(sql);
		
		passDataFrameToNextNodesAndExecute(jobContext,results);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema){
		inputSchema.addColumn(geoCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;
	}

}
