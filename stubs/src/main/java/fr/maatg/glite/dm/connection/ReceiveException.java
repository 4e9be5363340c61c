package fr.maatg.glite.dm.connection;

/**
 * Stand-in for the LFC client's error answer from the catalogue server.
 */
public class ReceiveException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReceiveException(String message) {
		super(message);
	}
}
