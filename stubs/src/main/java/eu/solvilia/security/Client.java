package eu.solvilia.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the container's authenticated client: its distinguished name and extra attributes.
 */
public class Client {

	private final String distinguishedName;

	private final Map<String, Object> extraAttributes = new HashMap<String, Object>();

	public Client(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public Map<String, Object> getExtraAttributes() {
		return extraAttributes;
	}
}
