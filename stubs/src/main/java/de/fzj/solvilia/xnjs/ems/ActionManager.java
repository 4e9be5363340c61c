package de.fzj.solvilia.xnjs.ems;

import eu.solvilia.security.Client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the XNJS managers: actions queued for a client, started, and looked up by id.
 */
public class ActionManager {

	private final Map<String, Action> actions = new ConcurrentHashMap<String, Action>();

	public void add(Action action, Client client) {
		action.setClient(client);
		actions.put(action.getUUID(), action);
	}

	public void run(String id, Client client) throws ExecutionException {
		Action action = actions.get(id);
		if (action == null)
			throw new ExecutionException("No such action: " + id);
		action.setStatus(Action.RUNNING);
	}

	public Action getAction(String id) {
		return actions.get(id);
	}
}
