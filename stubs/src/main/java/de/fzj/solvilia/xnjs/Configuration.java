package de.fzj.solvilia.xnjs;

import de.fzj.solvilia.xnjs.ems.Action;
import de.fzj.solvilia.xnjs.ems.ActionManager;
import de.fzj.solvilia.xnjs.ems.ExecutionContext;
import de.fzj.solvilia.xnjs.ems.ExecutionException;

import eu.emi.es.x2010.x12.adl.ActivityDescriptionDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in for the XNJS configuration: the registered components, the action manager, and the
 * filespace (property XNJS.filespace) holding each action's working directory.
 */
public class Configuration {

	public static final String FILESPACE = "XNJS.filespace";

	private final Properties properties;

	private final List<Object> components = new ArrayList<Object>();

	private final ActionManager manager = new ActionManager();

	Configuration(Properties properties) {
		this.properties = properties;
	}

	File getFilespace() {
		return new File(properties.getProperty(FILESPACE, "data/FILESPACE")).getAbsoluteFile();
	}

	public void registerComponent(Object component) {
		components.add(component);
	}

	public Action makeAction(XmlObject description) throws ExecutionException {
		if (!(description instanceof ActivityDescriptionDocument))
			throw new ExecutionException("Not an activity description");
		ActivityDescriptionDocument.ActivityDescription ad = ((ActivityDescriptionDocument) description).getActivityDescription();
		String id = UUID.randomUUID().toString();
		File workDir = new File(getFilespace(), id);
		if (!workDir.mkdirs())
			throw new ExecutionException("Cannot create working directory " + workDir);
		String name = ad.isSetActivityIdentification() ? ad.getActivityIdentification().getName() : null;
		String stdout = ad.isSetApplication() && ad.getApplication().isSetOutput() ? ad.getApplication().getOutput() : "stdout";
		String stderr = ad.isSetApplication() && ad.getApplication().isSetError() ? ad.getApplication().getError() : "stderr";
		return new Action(id, name, new ExecutionContext(workDir.getPath() + "/", stdout, stderr));
	}

	public ActionManager getEMSManager() {
		return manager;
	}

	public ActionManager getInternalManager() {
		return manager;
	}
}
