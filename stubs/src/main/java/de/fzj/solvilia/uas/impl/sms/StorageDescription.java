package de.fzj.solvilia.uas.impl.sms;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the container's storage description: its additional properties.
 */
public class StorageDescription {

	private final Map<String, String> additionalProperties = new HashMap<String, String>();

	public Map<String, String> getAdditionalProperties() {
		return additionalProperties;
	}
}
