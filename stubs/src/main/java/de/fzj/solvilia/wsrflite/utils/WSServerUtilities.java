package de.fzj.solvilia.wsrflite.utils;

import de.fzj.solvilia.wsrflite.Kernel;

/**
 * Stand-in for the container's web service helpers: service addresses from the configured base URL.
 */
public class WSServerUtilities {

	public static final String BASEURL = "solvilia.wsrflite.baseurl";

	public static String makeAddress(String serviceName, Kernel kernel) {
		return kernel.getProperty(BASEURL, "https://localhost:8080/services") + "/" + serviceName;
	}
}
