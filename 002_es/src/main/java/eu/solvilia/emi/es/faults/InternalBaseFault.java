package eu.solvilia.emi.es.faults;

import de.fzj.solvilia.wsrflite.xmlbeans.BaseFault;

/**
 * Fault for an internal error of the execution service, with its error code and details.
 */
public class InternalBaseFault extends BaseFault {

	private static final long serialVersionUID = 1L;

	public InternalBaseFault(String message) {
		super(message);
	}

	public static InternalBaseFault createFault(String message, int code, String details) {
		return new InternalBaseFault(message + " (code " + code + "): " + details);
	}
}
