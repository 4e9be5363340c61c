package de.fzj.solvilia.wsrflite.xmlbeans;

/**
 * Stand-in for the container's base web service fault.
 */
public class BaseFault extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseFault(String message) {
		super(message);
	}
}
