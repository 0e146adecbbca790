/*
 * Command-line launcher that runs a workflow whose JSON is passed directly as an option value.
 * handleArgs parses Commons CLI options into WorkflowExecuteUI's static fields and into wfjson.
 * main then decodes HTML entities and Java escapes in the JSON, builds a YARNRestWorkflowContext
 * from the parsed post-back URL and job id, and runs the workflow. Unlike the file-based launcher,
 * it has no Hive URL option, catches no failures and never calls System.exit.
 */
package fire.execute;

import fire.workflowengine.YARNRestWorkflowContext;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Execute the workflow JSON given on the command line as a Spark Job

public class WorkflowExecuteFromJson {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteFromJson.class);

    /**
     * Inline workflow JSON from -w/--workflow-json, possibly HTML- and Java-escaped; empty means
     * none was given.
     */
    public static String wfjson = "";

    /**
     * Values are read by long name into static fields, so this must run before main reads them; -w
     * holds the JSON itself rather than a path.
     */
    private static void handleArgs(String[] args) {
        org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();

        // options
        options.addOption("c", "cluster", true, "Whether to run in cluster or local mode");
        options.addOption("d", "debug", true, "Whether to run the workflow in debug mode");
        options.addOption("u", "postback-url", true, "Postback url from the Spark Job to post the results back to Sparkflows");
        options.addOption("s", "sql-context", true, "Whether to use SQLContext or HIVEContext");

        options.addOption("j", "job-id", true, "Job id for this job");
        options.addOption("w", "workflow-json", true, "JSON workflow to execute as a Spark Job");

        // These builder calls configure the following create call, and the value separator splits
        // each -v key=value into one property of WorkflowExecuteUI.vars.
        OptionBuilder.withArgName("property=value");
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("Variables provided as key/value");
        Option property = OptionBuilder.create("v");
        property.setLongOpt("var");
        options.addOption(property);

        // With no arguments the help text is printed, but parsing continues and wfjson stays
        // empty.
        if (args.length == 0) {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("WorkflowExecuteFromJson", options);
        }

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);

            if (cmd.hasOption("cluster")) {
                WorkflowExecuteUI.cluster = cmd.getOptionValue("cluster");
            }

            if (cmd.hasOption("debug")) {
                WorkflowExecuteUI.debug = cmd.getOptionValue("debug");
            }

            if (cmd.hasOption("sql-context")) {
                WorkflowExecuteUI.sql_context = cmd.getOptionValue("sql-context");
            }

            if (cmd.hasOption("postback-url")) {
                WorkflowExecuteUI.postbackurl = cmd.getOptionValue("postback-url");
            }

            if (cmd.hasOption("workflow-json")) {
                wfjson = cmd.getOptionValue("workflow-json");
            }

            if (cmd.hasOption("job-id")) {
                WorkflowExecuteUI.jobid = cmd.getOptionValue("job-id");
            }

            if (cmd.hasOption("var")) {
                WorkflowExecuteUI.vars = cmd.getOptionProperties("var");
            }

        } catch (Exception ex) {
            // Parse errors are only logged; if -w was not reached, wfjson stays empty and main
            // treats the JSON as missing.
            logger.error(ex.getMessage(), ex);
        }
    }

    public static void main(String[] args) throws Exception {

        if ( args != null ){
            int argSize = args.length;
            for ( int i=0; i<argSize; i++ )
                logger.info("arg " + i + " " + args[i]);
        }

        handleArgs(args);

        // A missing JSON ends the run with only a log line; nothing is posted back, because no
        // workflow context exists yet.
        if ( wfjson.length() == 0){
            //Warn that the workflow JSON has not been specified
            logger.info("Workflow JSON not specified");
            return;
        }

        // HTML entities are decoded first, so any backslash escape they produce is then resolved
        // by unescapeJava; e.g. {&quot;a&quot;:1} becomes {"a":1}.
        String unescapedHtmlWfJson=StringEscapeUtils.unescapeHtml3(wfjson);
        String workflowJson=StringEscapeUtils.unescapeJava(unescapedHtmlWfJson);

        //Create the WorkflowContext
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(WorkflowExecuteUI.postbackurl, WorkflowExecuteUI.jobid, "");

        //Execute the workflow
        WorkflowExecuteUI.execute(workflowJson, workflowContext, false);
    }

}
