package fr.maatg.glite.dm.ns;

import java.io.IOException;

/**
 * Stand-in for the LFC client's connection to the catalogue server (nothing is held open).
 */
public class CNSConnection {

	public void close() throws IOException {
	}
}
