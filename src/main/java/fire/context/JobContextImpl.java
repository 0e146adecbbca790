/*
 * Wraps a given Spark session and workflow context as the JobContext that workflow nodes receive.
 * sc() is read from the session on each call, so it always matches session().
 */
package fire.context;

import fire.workflowengine.WorkflowContext;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.SparkSession;

public class JobContextImpl extends JobContext {
	private static final long serialVersionUID = 1L;

	/**
	 * Being transient, the session is left out when this context is Java-serialized, while
	 * workflowContext is written with it.
	 */
	private final transient SparkSession session;
	private final WorkflowContext workflowContext;

	public JobContextImpl(SparkSession session, WorkflowContext workflowContext) {
		this.session = session;
		this.workflowContext = workflowContext;
	}

	@Override
	public SparkSession session() {
		return session;
	}

	@Override
	public SparkContext sc() {
		return session.sparkContext();
	}

	@Override
	public WorkflowContext workflowctx() {
		return workflowContext;
	}
}
