/*
 * Command-line launcher that runs a workflow whose JSON is stored in a file. handleArgs parses
 * Commons CLI options into WorkflowExecuteUI's static fields and into wffile. main builds a
 * YARNRestWorkflowContext from those fields, reads the file from HDFS, MapR-FS, DBFS or the local
 * file system depending on its prefix, and runs the workflow. Failures are reported back through
 * the workflow context.
 */
package fire.execute;

import fire.nodes.ml.NodePrintFirstNRows;
import fire.workflowengine.YARNRestWorkflowContext;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Execute the workflow with a workflow json stored in a file

public class WorkflowExecuteFromFile {


    /**
     * Workflow file location from -w/--workflow-file; it stays empty when the option is missing or
     * parsing fails, and main treats that as not specified.
     */
    public static String wffile = "";
    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteFromFile.class);

    /**
     * Each option has a one-letter and a long name; values are read by long name and copied into
     * static fields, so main must call this before building the context from them.
     */
    private static void handleArgs(String[] args) {
        org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();

        // options
        options.addOption("c", "cluster", true, "Whether to run in cluster or local mode");
        options.addOption("d", "debug", true, "Whether to run the workflow in debug mode");
        options.addOption("u", "postback-url", true, "Postback url from the Spark Job to post the results back to Sparkflows");
        options.addOption("s", "sql-context", true, "Whether to use SQLContext or HIVEContext");
        options.addOption("h", "hive-url", true, "HIVE URL");

        options.addOption("j", "job-id", true, "Job id for this job");
        options.addOption("w", "workflow-file", true, "JSON workflow file to execute as a Spark Job");

        // OptionBuilder holds its settings in static state until create, so these calls must come
        // right before create("v"). Two arguments with a value separator split each -v key=value,
        // e.g. -v rows=10 becomes the property rows with value 10.
        OptionBuilder.withArgName("property=value");
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("Variables provided as key/value");
        Option property = OptionBuilder.create("v");
        property.setLongOpt("var");
        options.addOption(property);

        // With no arguments the help text is printed, but parsing still runs and every field keeps
        // its default.
        if (args.length == 0) {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("WorkflowExecuteFromFile", options);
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
            if (cmd.hasOption("hive-url")) {
                WorkflowExecuteUI.hive_url = cmd.getOptionValue("hive-url");
                // Single quotes are removed anywhere in the value, e.g. 'abc' becomes abc.
                if (WorkflowExecuteUI.hive_url != null && WorkflowExecuteUI.hive_url.contains("'")) {
                    WorkflowExecuteUI.hive_url = WorkflowExecuteUI.hive_url.replace("'", "");
                }
                logger.info("hive-url : " + WorkflowExecuteUI.hive_url);
            }

            if (cmd.hasOption("postback-url")) {
                WorkflowExecuteUI.postbackurl = cmd.getOptionValue("postback-url");
            }

            if (cmd.hasOption("workflow-file")) {
                wffile = cmd.getOptionValue("workflow-file");
            }

            if (cmd.hasOption("job-id")) {
                WorkflowExecuteUI.jobid = cmd.getOptionValue("job-id");
            }

            // getOptionProperties gathers every -v pair into one Properties object, replacing
            // whatever WorkflowExecuteUI.vars held before.
            if (cmd.hasOption("var")) {
                WorkflowExecuteUI.vars = cmd.getOptionProperties("var");
            }

        } catch (Exception ex) {
            // A parse error is only logged; fields set before the failure keep their new values,
            // the rest keep their defaults, and main carries on.
            logger.error(ex.getMessage(), ex);
        }
    }

    public static void main(String[] args) throws Exception {

        if (args != null) {
            int argSize = args.length;
            for (int i = 0; i < argSize; i++)
                logger.info("arg " + i + " " + args[i]);
        }

        handleArgs(args);

        //Create the WorkflowContext
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(WorkflowExecuteUI.postbackurl, WorkflowExecuteUI.jobid, WorkflowExecuteUI.hive_url);

        // The context is built before this check so that a missing file can still be reported as a
        // failure through it; this path returns without calling System.exit.
        if (wffile.length() == 0) {
            //Warn that the workflow JSON has not been specified
            logger.info("Workflow JSON file not specified");
            workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow JSON file not specified");
            return;
        }

        String workflowJsonUI = "";
        try {
            //Read the JSON from a file
            if (wffile.startsWith("hdfs:") || wffile.startsWith("maprfs")) {
                // The prefix picks the reader: hdfs: or maprfs go to the HDFS reader, dbfs: to the
                // DBFS reader, and any other text, including a plain path, is read from the local
                // file system.
                workflowJsonUI = ReadFile.readFileFromHDFS(wffile);
            } else if (wffile.startsWith("dbfs:")) {
                workflowJsonUI = ReadFile.readFileFromDBFS(wffile);
            } else {
                workflowJsonUI = ReadFile.readFileFromLocalFilesystem(wffile);
            }

            //Execute the workflow
            WorkflowExecuteUI.execute(workflowJsonUI, workflowContext, false);

        } catch (Throwable ex) {
            // Any Throwable, including errors from reading the file, is sent back twice through
            // the context, first in full and then as a failure message, with a NodePrintFirstNRows
            // instance passed as the node.
            workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            // Status 1 tells the caller the job failed.
            System.exit(1);
        }

        logger.info("Finished executing the Job");
        // System.exit with status 0 ends the JVM even if non-daemon threads are still running.
        System.exit(0);

    }

}
