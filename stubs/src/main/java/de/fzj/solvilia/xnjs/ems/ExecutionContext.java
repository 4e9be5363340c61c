package de.fzj.solvilia.xnjs.ems;

/**
 * Stand-in for an action's execution context: working directory, stdout, stderr and exit code
 * (null until known).
 */
public class ExecutionContext {

	private final String workingDirectory;

	private final String stdout;

	private final String stderr;

	private Integer exitCode;

	public ExecutionContext(String workingDirectory, String stdout, String stderr) {
		this.workingDirectory = workingDirectory;
		this.stdout = stdout;
		this.stderr = stderr;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public String getStdout() {
		return stdout;
	}

	public String getStderr() {
		return stderr;
	}

	public Integer getExitCode() {
		return exitCode;
	}

	public void setExitCode(Integer exitCode) {
		this.exitCode = exitCode;
	}
}
