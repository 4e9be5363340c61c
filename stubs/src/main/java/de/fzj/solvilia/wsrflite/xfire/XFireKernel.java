package de.fzj.solvilia.wsrflite.xfire;

import de.fzj.solvilia.wsrflite.Kernel;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.codehaus.xfire.service.Service;

/**
 * Stand-in for the container's web service kernel: one per kernel, holding a service for each
 * name that the container configuration deploys (a comma separated list).
 */
public class XFireKernel {

	public static final String SERVICES = "solvilia.wsrflite.services";

	private final Map<String, Service> services = new HashMap<String, Service>();

	private XFireKernel(Kernel kernel) {
		for (String name : kernel.getProperty(SERVICES, "").split(",")) {
			if (name.trim().isEmpty()) continue;
			Service service = new Service();
			service.setName(new QName("urn:solvilia:services", name.trim()));
			services.put(name.trim(), service);
		}
	}

	public static synchronized XFireKernel get(Kernel kernel) {
		XFireKernel xfk = (XFireKernel) kernel.getAttribute(XFireKernel.class);
		if (xfk == null) {
			xfk = new XFireKernel(kernel);
			kernel.setAttribute(XFireKernel.class, xfk);
		}
		return xfk;
	}

	public Service getService(String name) {
		return services.get(name);
	}
}
