package fr.maatg.glite.dm.ns;

/**
 * Stand-in for the LFC client's error on a bulk operation whose entries failed.
 */
public class CNSStatusesException extends Exception {

	private static final long serialVersionUID = 1L;

	public CNSStatusesException(String message) {
		super(message);
	}
}
