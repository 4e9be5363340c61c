package de.fzj.solvilia.uas.impl;

import de.fzj.solvilia.wsrflite.Kernel;

import eu.solvilia.security.Client;

import java.util.Map;

/**
 * Stand-in for the container's base of web service resources: the kernel and the client that
 * the container hands to a resource before it initialises it.
 */
public abstract class UASWSResourceImpl {

	protected Kernel kernel;

	private Client client;

	public void setKernel(Kernel kernel) {
		this.kernel = kernel;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Client getClient() {
		return client;
	}

	public void initialise(String uuid, Map<String, Object> initParameters) throws Exception {
	}
}
