package de.fzj.solvilia.xnjs.ems;

import eu.solvilia.security.Client;

/**
 * Stand-in for an XNJS action: a job with its id, name, client, status and execution context.
 */
public class Action {

	public static final String QUEUED = "QUEUED";

	public static final String RUNNING = "RUNNING";

	private final String uuid;

	private final String jobName;

	private final ExecutionContext executionContext;

	private Client client;

	private String status = QUEUED;

	public Action(String uuid, String jobName, ExecutionContext executionContext) {
		this.uuid = uuid;
		this.jobName = jobName;
		this.executionContext = executionContext;
	}

	public String getUUID() {
		return uuid;
	}

	public String getJobName() {
		return jobName;
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	void setClient(Client client) {
		this.client = client;
	}

	public String getStatus() {
		return status;
	}

	void setStatus(String status) {
		this.status = status;
	}
}
