package de.fzj.solvilia.wsrflite.security.util;

import eu.solvilia.security.SecurityTokens;

/**
 * Stand-in for the container's store of the security tokens of the request being served.
 */
public class AuthZAttributeStore {

	private static final ThreadLocal<SecurityTokens> tokens = new ThreadLocal<SecurityTokens>();

	public static SecurityTokens getTokens() {
		return tokens.get();
	}

	public static void setTokens(SecurityTokens requestTokens) {
		tokens.set(requestTokens);
	}
}
