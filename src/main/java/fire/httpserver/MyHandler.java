/*
 * Serves HTTP requests that drive storage, Hive and workflow operations: a GET echoes the request
 * headers and URI back as plain text, while a POST is either a multipart upload sent on to HDFS or
 * a url-encoded form line whose "f" parameter picks one operation. For form posts, handlePost
 * reads one body line, extractParameters turns it into a map, and processParameters dispatches on
 * "f" to HDFS or Hive helpers or to a method here that rebuilds a Workflow from the "workflowJson"
 * parameter. Each operation returns a string, mostly JSON from HttpSerialization, which becomes
 * the response body, and any Throwable becomes an "Error : ..." message instead. No state is kept
 * between requests; the only shared member is the static logger.
 */
package fire.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fire.context.DatabricksContextNew;
import fire.execute.WorkflowExecuteUI;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.dataset.NodeDatasetExcel;
import fire.nodes.dataset.NodeReadHANACSVDump;
import fire.nodes.hive.NodeHIVE;
import fire.nodes.structuredstreaming.NodeStructuredStreamingCSV;
import fire.schema.SampleData;
import fire.util.error.ExceptionUtil;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireParameters;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;
import fire.workflowui.WorkflowUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

class MyHandler implements HttpHandler {
    private final  static Logger logger = Logger.getLogger(MyHandler.class.getName());

    /**
     * The method is compared case-insensitively, so "post" and "POST" both reach handlePost; any
     * method other than GET or POST matches neither check, and this handler then sends no status
     * or body for it.
     */
    public void handle(HttpExchange exchange) throws IOException {
        String requestMethod = exchange.getRequestMethod();

        if(requestMethod.equalsIgnoreCase("GET")){
            logInfo("Received GET request");
            handleGet(exchange);
        }

        if(requestMethod.equalsIgnoreCase("POST")){
            logInfo("Received POST request");
            handlePost(exchange);
        }
    }

    /**
     * Status 200 with length 0 (chunked, unknown length) is sent before the request is processed,
     * so a failure can only reach the client as the "Error : ..." text in a 200 response.
     */
    private void handlePost(HttpExchange exchange) throws  IOException {
        logInfo("---------------------------------------------");
        logInfo("Handling POST request\n");

        URI requestedUri = exchange.getRequestURI();

        // The URI string here is replaced by the first body line in the form branch; the multipart
        // branch never reads it.
        String query = requestedUri.toString();

        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0);

        Headers requestHeaders = exchange.getRequestHeaders();
        String result = "";

        String contentType = requestHeaders.getFirst("Content-Type");
        try {
            // A missing Content-Type header is treated as a form post, not as multipart.
            if(Objects.nonNull(contentType) && contentType.contains("multipart/form-data")) {
                result = processMultipartRequests(exchange, requestHeaders);
            } else {
                InputStreamReader isr =  new InputStreamReader(exchange.getRequestBody(),"utf-8");
                BufferedReader br = new BufferedReader(isr);
                // Only the first line of the body is read, so the whole form must arrive on one
                // line, such as "f=hello&userName=bob"; an empty body gives null, and processQuery
                // then answers with an empty string.
                query = br.readLine();
                result = processQuery(query);
            }

        } catch (Throwable ex) {
            String messageToDisplay = ExceptionUtil.getMessageToDisplay(ex);
            result = "Error : " + messageToDisplay;
            ex.printStackTrace();
        }

        OutputStream responseBody = exchange.getResponseBody();
        responseBody.write(result.getBytes());
        // Closing the response stream after the single write completes the exchange's response.
        responseBody.close();

        logInfo("\n---------------------------------------------\n");
    }

    private static void logInfo(String str) {
        logger.info(str);
    }

    /**
     * Writes one "name = [values]" line per request header, e.g. "Host = [example:8080]", followed
     * by the raw request URI with no trailing newline; no body is read.
     */
    private void handleGet(HttpExchange exchange) throws  IOException {
        URI requestedUri = exchange.getRequestURI();

        String uri = requestedUri.toString();

        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0);

        OutputStream responseBody = exchange.getResponseBody();

        Headers requestHeaders = exchange.getRequestHeaders();
        Set<String> keySet = requestHeaders.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            List values = requestHeaders.get(key);
            String s = key + " = " + values.toString() + "\n";
            responseBody.write(s.getBytes());
        }

        responseBody.write(uri.getBytes());
        responseBody.close();
    }

    /**
     * A null line, from an empty body, yields an empty response and no dispatch.
     */
    private String processQuery(String query) throws Exception {
        if(query == null) {
            return "";
        }

        HashMap<String, String> parameters = extractParameters(query);

        String result = processParameters(parameters);

        return result;
    }

    /**
     * Splits on "&" and then on "=", URL-decoding both parts as UTF-8, so "+" becomes a space and
     * "%26" an ampersand. A pair is kept only when it has both a key and a value: "a=" splits to
     * just ["a"] since split drops trailing empties, so it is skipped. For "k=a=b" only "a" is
     * kept as the value. Later duplicates overwrite earlier ones; for example "f=hello&x&y=1"
     * gives {f=hello, y=1}.
     */
    private HashMap<String, String> extractParameters(String query) throws Exception {
        logInfo("Extracting parameters from query");
        String[] pairs = query.split("[&]");
        HashMap<String, String> parameters = new HashMap<>();
        for (String pair : pairs) {
            String[] param = pair.split("[=]");

            String key = null;
            String value = null;
            if (param.length > 0) {
                key = URLDecoder.decode(param[0], "UTF-8");
            }

            if (param.length > 1) {
                value = URLDecoder.decode(param[1], "UTF-8");
            }

            if (key != null && value != null) {
                parameters.put(key, value);
            }
        }

        return parameters;
    }

    /**
     * Shutdown is delegated to HttpServerMain; processParameters returns "stopped" once this call
     * returns.
     */
    private void stopProcess() {
        HttpServerMain.stop();
    }

    /**
     * Dispatch is an exact, case-sensitive match on "f" tried in the order below, and the first
     * match returns. "hello" is answered before anything else is read, so it works as a liveness
     * check with only "f" supplied. Every other value, "stop" included, first deserializes the
     * "configurationService" JSON and builds a Databricks context, so a malformed configuration
     * fails those calls before dispatch.
     */
    private String processParameters(HashMap<String, String> parameters) throws Exception {
        String f = parameters.get("f");
        logInfo("\nProcessing Parameter : f : " + f + "\n");

        if(f.equals("hello")) {
            return "success";
        }

        String userName = parameters.get("userName");
        String configurationServiceJson = parameters.get("configurationService");

        ConfigurationService configurationService = HttpSerialization.fromjson_configurationservice(configurationServiceJson);

        DatabricksContextNew databricksContext = createDatabricksContext(parameters);

        if(f.equals("stop")) {
            this.stopProcess();
            return "stopped";
        }

        // The HDFS operations receive the user, configuration and the full parameter map, so each
        // helper reads its own operation-specific keys from the map.
        if(f.equals("hdfs_listEntries")) {
            return FireServerUtilHdfs.hdfs_listEntries(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_openFile")) {
            return FireServerUtilHdfs.hdfs_openFile(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_uploadFile")) {
            return FireServerUtilHdfs.hdfs_uploadFile(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_downloadFile")) {
            return FireServerUtilHdfs.hdfsDownloadFile(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_createDir")) {
            return FireServerUtilHdfs.hdfs_createDir(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_createDirAndSetOwnership")) {
            return FireServerUtilHdfs.hdfs_createDirAndSetOwnership(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_deleteFile")) {
            return FireServerUtilHdfs.hdfs_deleteFile(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_writeToNewFileInDir")) {
            return FireServerUtilHdfs.hdfs_writeToNewFileInDir(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_isFileAvailable")) {
            return FireServerUtilHdfs.hdfsIsFileAvailable(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_renameFile")) {
            return FireServerUtilHdfs.hdfsRenameFile(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_renameMultipleFile")) {
            return FireServerUtilHdfs.hdfsRenameMultipleFile(userName, configurationService, parameters);
        }

        if(f.equals("hdfs_changeFilePermission")) {
            return FireServerUtilHdfs.hdfsChangeFilePermission(userName, configurationService, parameters);
        }

        // Hive operations follow the same pattern of passing the whole parameter map to the
        // helper.
        if(f.equals("hive_listAllDatabases")) {
            return FireServerUtilHive.hive_listAllDatabases(userName, configurationService, parameters);
        }

        if(f.equals("hive_listAllTables")) {
            return FireServerUtilHive.hive_listAllTables(userName, configurationService, parameters);
        }

        if(f.equals("hive_getTableFields")) {
            return FireServerUtilHive.hive_getTableFields(userName, configurationService, parameters);
        }

        if(f.equals("hive_getTableSchema")) {
            return FireServerUtilHive.hive_getTableSchema(userName, configurationService, parameters);
        }

        if(f.equals("hive_getTableRows")) {
            return FireServerUtilHive.hive_getTableRows(userName, configurationService, parameters);
        }

        if(f.equals("hive_executeDDL")) {
            return FireServerUtilHive.hive_executeDDL(userName, configurationService, parameters);
        }

        // These workflow and dataset operations are implemented in this class and each parses the
        // parameters it needs.
        if(f.equals("getInputSchemaOfNode")) {
            return getInputSchemaOfNode(userName, configurationService, parameters);
        }

        if(f.equals("getParametersOfNode")) {
            return getParametersOfNode(userName, configurationService, parameters);
        }

        if(f.equals("executeWorkflowLocallySynchronous")) {
            System.out.print("executeWorkflowLocallySynchronous");
            return executeWorkflowLocallySynchronous(userName, configurationService, parameters);
        }

        if(f.equals("executeWorkflowLocally")) {
            return executeWorkflowLocally(userName, configurationService, parameters);
        }

        if(f.equals("getOutputSchemaOfNode")) {
            return inferOutputSchemaOfNode(userName, configurationService, parameters);
        }

        if(f.equals("getSampleDataForPath")) {
            return getSampleDataForPath(userName, databricksContext, configurationService, parameters);
        }

        if(f.equals("schemaForPathJSON")) {
            return schemaForPathJSON(userName, databricksContext, configurationService, parameters);
        }

        if(f.equals("getDatasetTypeOfPath")) {
            return getDatasetTypeOfPath(userName, configurationService, parameters);
        }

        if(f.equals("inferClusterConfig")) {
            return inferClusterConfig(userName, configurationService, parameters);
        }

        if(f.equals("generatePysparkCode")) {
            return generatePysparkCode(userName, configurationService, parameters);
        }


        // An unknown "f" value is not an error: it returns "<f> not found" as a normal 200
        // response.
        System.out.println("f not found : " + f);
        return f + " not found";
    }

    /**
     * The workflow JSON is parsed twice: into an engine Workflow through the PySpark-specific
     * serializer with empty vars, and into a WorkflowUI only to read its parameter string, which
     * varsStringtoProperties turns into the Properties used by code generation. The generated code
     * is returned as text via toString.
     */
    private String generatePysparkCode(String userName, ConfigurationService configurationService, HashMap<String, String> parameters)  throws Exception {
		String workflowJson = parameters.get("workflowJson");

		logInfo("generatePysparkCode METHOD PROCESSING...");

		String vars = "";
		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJsonPysparkCodeGeneration(workflowJson, vars);

		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		Properties par = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());

		return workflow.generatePysparkCode(par).toString();
	}

	/**
	 * Builds the workflow with empty vars and asks it for the input schemas of the node whose id
	 * is "nodeId", which must parse as an int. A null result becomes a list holding one empty
	 * FireSchema, so the client always gets a JSON array. Elapsed time is logged in whole seconds
	 * through integer division, so 1999 ms logs as 1.
	 */
	private String getInputSchemaOfNode(String userName, ConfigurationService configurationService, HashMap<String, String> parameters)  throws Exception {
        long startTime = System.currentTimeMillis();

		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");
		String vars = "";

		logInfo("getInputSchemaOfNode METHOD PROCESSING... : nodeId : " + nodeId);

		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);

		ArrayList<FireSchema> arr  = workflow.getInputSchema(workflow, Integer.parseInt(nodeId));

		if(arr == null) {
		    arr = new ArrayList<>();
		    arr.add(new FireSchema());
        }

		String result = HttpSerialization.tojson_arraylist_fireschema(arr);

        logInfo("Total time taken by getInputSchemaOfNode : " + ((System.currentTimeMillis() - startTime) / 1000));

		return result;
	}


    /**
     * Same flow as getInputSchemaOfNode but returns the node's FireParameters as JSON; "nodeId"
     * must parse as an int, and the timing is again logged in whole seconds.
     */
    private String getParametersOfNode(String userName, ConfigurationService configurationService, HashMap<String, String> parameters)  throws Exception {
        long startTime = System.currentTimeMillis();

        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = "";

        logInfo("getParametersOfNode METHOD PROCESSING... : nodeId : " + nodeId);

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);

        FireParameters nodeParameters  = workflow.getParametersOfNode(workflow, Integer.parseInt(nodeId));

        String result = HttpSerialization.tojson(nodeParameters);

        logInfo("Total time taken by getParametersOfNode : " + ((System.currentTimeMillis() - startTime) / 1000));

        return result;
    }

    /**
     * Node types with a dedicated schema reader (CSV, streaming CSV, Hive, HANA CSV dump, Excel)
     * are answered directly and return early; every other node falls through to
     * SparkContextGateway, which receives the whole workflow. isStreaming is set false before its
     * check, so the streaming branch is not taken. A missing nodeId causes a NumberFormatException
     * from Integer.parseInt.
     */
    private String inferOutputSchemaOfNode(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    logger.info("----------- In Fire::outputSchemaForNode");
		String resultJson = "";

		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");
		String vars = "";

        logInfo("inferOutputSchemaOfNode METHOD PROCESSING... : : nodeId = " + nodeId);

		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);

		boolean isStreaming = false;

        ArrayList<String> result = new ArrayList<String>();

        String wfjson = workflow.tojson();

        boolean isDb = workflow.isDatabricksWorkflow();

        isStreaming = false;

        if(isStreaming) {
            result.add("Cannot run the Streaming Workflows Synchronously");
            FireSchema fireSchema = new FireSchema();
            return HttpSerialization.tojson(fireSchema);
        }

        Node node = workflow.getNode(Integer.parseInt(nodeId));
        DatabricksContextNew databricksContext = createDatabricksContext(parameters);

        logger.info("databricksContext : " + databricksContext.toString());

        // The CSV path is resolved per user through SparkPathUtil, and separator, header and the
        // drop-special-characters flag come from the node itself.
        if(node instanceof NodeDatasetCSV) {
            NodeDatasetCSV csv = (NodeDatasetCSV)node;
            String sparkPath = SparkPathUtil.getSparkPath(configurationService, csv.path, userName);
            FireSchema fireSchema = CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(databricksContext,
                    configurationService, sparkPath, csv.separator, "", csv.header, null, userName, csv.dropSpecialCharacterInColumnName);
            return HttpSerialization.tojson(fireSchema);
        } else if(node instanceof NodeStructuredStreamingCSV) {
            // Streaming CSV nodes reuse the same CSV reader but with header and the
            // drop-special-characters flag fixed to false.
            NodeStructuredStreamingCSV csv = (NodeStructuredStreamingCSV)node;
            String sparkPath = SparkPathUtil.getSparkPath(configurationService, csv.path, userName);
            FireSchema fireSchema = CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(databricksContext,
                    configurationService, sparkPath, csv.separator, "", false, null, userName, false);
            return HttpSerialization.tojson(fireSchema);
        } else if(node instanceof NodeHIVE) {
            NodeHIVE hive = (NodeHIVE)node;
            // A null or blank database falls back to "default", and this assignment changes the
            // node object itself. The schema reference has the form "hive:db:table": db "sales"
            // and table "orders" give "hive:sales:orders", and a blank db gives
            // "hive:default:orders".
            if(hive.db == null || hive.db.trim().length() == 0){
                hive.db = "default";
            }

            String temp = "hive:" + hive.db + ":" + hive.table;
            logger.info("----------" + temp);

            FireSchema fireSchema = HiveSchemaUtil.getHiveSchema(configurationService, temp, null, userName);
            return HttpSerialization.tojson(fireSchema);
        } else if(node instanceof NodeReadHANACSVDump) {
            NodeReadHANACSVDump hanaCsv = (NodeReadHANACSVDump)node;
            // Two paths are resolved for the HANA dump: the CSV data file and the SQL file, each
            // through SparkPathUtil for this user.
            String csvSparkPath = SparkPathUtil.getSparkPath(configurationService, hanaCsv.path, userName);
            String sqlSparkPath = SparkPathUtil.getSparkPath(configurationService, hanaCsv.hdfsSqlFile, userName);
            FireSchema fireSchema = CSVSchemaUtil.getHanaCSVSchemaUsingSparkflows(configurationService, sqlSparkPath, csvSparkPath, userName, hanaCsv);
            return HttpSerialization.tojson(fireSchema);
        } else if(node instanceof NodeDatasetExcel) {
            NodeDatasetExcel excelNode = (NodeDatasetExcel)node;
            // Unlike the CSV branches, the Excel path is passed as stored on the node, without
            // SparkPathUtil resolution.
            FireSchema fireSchema = CSVSchemaUtil.getExcelSchema(configurationService, excelNode.sheetName, excelNode.header, excelNode.path);
            return HttpSerialization.tojson(fireSchema);
        }

        FireSchema outputSchemaForNode = SparkContextGateway.inferOutputSchemaOfNode(userName, configurationService,
                workflow, isStreaming, Integer.parseInt(nodeId), parameters);

        resultJson = HttpSerialization.tojson(outputSchemaForNode);

		return resultJson;
	}

    /**
     * Runs the workflow through SparkContextGateway with the request's Databricks credentials and
     * streaming set to false, and returns its output lines as a JSON string array. vars is empty
     * here, unlike executeWorkflowLocally.
     */
    private String executeWorkflowLocallySynchronous(String userName, ConfigurationService configurationService, HashMap<String, String> parameters)  throws Exception {
        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = "";

        logInfo("executeWorkflowLocallySynchronous METHOD PROCESSING...");
        System.out.println("executeWorkflowLocallySynchronous METHOD PROCESSING...");

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        DatabricksContextNew databricksContext = createDatabricksContext(parameters);
        ArrayList<String> output = SparkContextGateway.executeWorkflowLocallySynchronous(userName, configurationService,
                databricksContext, workflow, false, Integer.parseInt(nodeId));

        String result = HttpSerialization.tojson_arraylist_string(output);
        return result;
    }

    /**
     * Copies the three Databricks credentials from the request parameters; a missing key leaves
     * its field null. The method is public and static, so other code can build the same context
     * from a parameter map.
     */
    public static DatabricksContextNew createDatabricksContext(HashMap<String, String> parameters) {
        DatabricksContextNew databricksContext = new DatabricksContextNew();
        databricksContext.userName = parameters.get("databricksUserName");
        databricksContext.password = parameters.get("databricksPassword");
        databricksContext.jdbcUrl = parameters.get("databricksJDBCUrl");
        return databricksContext;
    }

    /**
     * The "parameters" value serves both for building the workflow and as app_vars for the run.
     * debug is enabled only by the exact string "true". The run's outcome is not returned: the
     * response is always empty unless the gateway throws.
     */
    private String executeWorkflowLocally(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = parameters.get("parameters");
        String debugStr = parameters.get("debug");
        boolean debug = false;
        if(debugStr != null && debugStr.equals("true")) {
            debug = true;
        }

        logInfo("executeWorkflowLocally METHOD PROCESSING...");

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        boolean isStreaming = false;
        String hadoopConfDir = "";
        String homeDir = "";
        String sql_context = "";
        String app_vars = vars;
        String postbackurl = configurationService.app_postMessageURL;
        // Missing configuration values fall back to literals so the gateway never receives null
        // for them: the post-message URL becomes "aaa", the job id "1" and the Hive URL "".
        if(postbackurl == null) {
            postbackurl = "aaa";
        }

        String jobid = parameters.get("jobid");
        if(jobid == null) {
            jobid = "1";
        }

        String hiveurl = configurationService.hive_JDBC_DB_URL;
        if(hiveurl == null) {
            hiveurl = "";
        }

        SparkContextGateway.executeWorkflowLocally(isStreaming, userName, workflow, homeDir, hadoopConfDir, sql_context,
                app_vars, postbackurl, jobid, debug, hiveurl);

        String result = "";
        return result;
    }

    private String getSampleDataForPath(String userName, DatabricksContextNew databricksContextNew, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");
        String delimiter = parameters.get("delimiter");
        String header = parameters.get("header");

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
        // value gives false, so headers default to off.
        boolean headerBoolean = Boolean.parseBoolean(header);

        String dropSpecialCharacterInColumnName = parameters.get("dropSpecialCharacterInColumnName");
        boolean dropSpecialCharacterInColumnNameBoolean = Boolean.parseBoolean(dropSpecialCharacterInColumnName);

        String datasetType = parameters.get("datasetType");

        logInfo("getSampleDataForPath METHOD PROCESSING...");

        // datasetType is passed on as the raw request string, possibly null, and the sample is
        // returned as SampleData JSON.
        SampleData sampleData = SparkContextGateway.getSampleDataForPath(configurationService, databricksContextNew, path, delimiter, headerBoolean, datasetType, null, userName, dropSpecialCharacterInColumnNameBoolean);

        String result = HttpSerialization.tojson(sampleData);
        return result;
    }

    private String schemaForPathJSON(String userName, DatabricksContextNew databricksContextNew, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");
        String delimiter = parameters.get("delimiter");
        String header = parameters.get("header");

        boolean headerBoolean = Boolean.parseBoolean(header);

        String dropSpecialCharacterInColumnName = parameters.get("dropSpecialCharacterInColumnName");
        boolean dropSpecialCharacterInColumnNameBoolean = Boolean.parseBoolean(dropSpecialCharacterInColumnName);

        String filterLinesContaining = parameters.get("filterLinesContaining");
        String datasetType = parameters.get("datasetType");
        String schemaJson = parameters.get("schema");

        // The client's current schema is deserialized from the "schema" JSON and handed to
        // FireSchemaUtil together with the path options, including the optional
        // filterLinesContaining.
        FireSchema currentSchema = HttpSerialization.fromjson_fireschema(schemaJson);

        logInfo("schemaForPathJSON METHOD PROCESSING...");

        FireSchema fireSchema = FireSchemaUtil.getSchemaForPath(databricksContextNew, configurationService, path, delimiter, filterLinesContaining, headerBoolean, datasetType, currentSchema, userName, dropSpecialCharacterInColumnNameBoolean);

        String result = HttpSerialization.tojson(fireSchema);
        return result;
    }

    private String getDatasetTypeOfPath(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");

        logInfo("getDatasetTypeOfPath METHOD PROCESSING...");

        // The dataset type is detected for the path as seen by this user and serialized as JSON.
        DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService, path, userName);

        String result = HttpSerialization.tojson(datasetType);
        return result;
    }

    private String inferClusterConfig(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        logInfo("inferClusterConfig METHOD PROCESSING...");
        // infer works on the configuration object deserialized from this request, and the same
        // object is then serialized back, so the response shows whatever values infer set on it.
        InferClusterConfig.infer(configurationService);
        String result = HttpSerialization.tojson(configurationService);
        return result;
    }

    /**
     * For uploads, the user name, configuration JSON and target path come from request headers,
     * not form fields, because the body holds the multipart content. Commons FileUpload reads the
     * body through an adapter over the exchange that fixes the encoding to UTF-8 and reports a
     * content length of 0.
     */
    public String processMultipartRequests(final HttpExchange httpExchange, Headers headers) throws Exception {
        String username = headers.getFirst("userName");
        String configuration = headers.getFirst("configurationService");
        String path = headers.getFirst("path");

        ConfigurationService configurationService = HttpSerialization.fromjson_configurationservice(configuration);
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        ServletFileUpload up = new ServletFileUpload(diskFileItemFactory);
        List<FileItem> result = up.parseRequest(new RequestContext() {

            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public int getContentLength() {
                return 0;
            }

            public String getContentType() {
                // com.sun Headers looks names up case-insensitively, so "Content-type" matches the
                // "Content-Type" header checked in handlePost; the boundary in this value lets the
                // parser split the parts.
                return httpExchange.getRequestHeaders().getFirst("Content-type");
            }

            public InputStream getInputStream() throws IOException {
                return httpExchange.getRequestBody();
            }
        });

        InputStream inputStream = null;
        // Every parsed item, whether a file or a plain form field, is streamed to the same target
        // path in order, and an HDFS failure throws out to handlePost's error text.
        for (FileItem fileItem : result) {
            inputStream = fileItem.getInputStream();
            FireServerUtilHdfs.hdfs_uploadFile(username, configurationService, path,  inputStream);
        }
        // The success message is fixed and does not report how many items were written.
        return "File generated successfully";
    }
}
