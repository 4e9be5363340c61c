package eu.solvilia.emi.es.faults;

import de.fzj.solvilia.wsrflite.xmlbeans.BaseFault;

/**
 * Fault for a delegation id that the execution service does not know.
 */
public class UnknownDelegationIDException extends BaseFault {

	private static final long serialVersionUID = 1L;

	public UnknownDelegationIDException(String message) {
		super(message);
	}

	public static UnknownDelegationIDException createFault(String message) {
		return new UnknownDelegationIDException(message);
	}
}
