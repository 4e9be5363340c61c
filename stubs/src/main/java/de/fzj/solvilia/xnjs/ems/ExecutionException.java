package de.fzj.solvilia.xnjs.ems;

/**
 * Stand-in for the execution engine's checked exception.
 */
public class ExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecutionException(String message) {
		super(message);
	}

	public ExecutionException(Throwable cause) {
		super(cause);
	}

	public ExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
