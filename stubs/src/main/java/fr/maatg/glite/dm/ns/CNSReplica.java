package fr.maatg.glite.dm.ns;

/**
 * Stand-in for the LFC client's replica entry: its storage URL.
 */
public class CNSReplica {

	private final String sfn;

	public CNSReplica(String sfn) {
		this.sfn = sfn;
	}

	public String getSfn() {
		return sfn;
	}
}
