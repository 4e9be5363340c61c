package de.fzj.solvilia.wsrflite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host container's kernel: the properties read from a file, which are also the
 * container properties, and the attributes kept per kernel.
 */
public class Kernel {

	private final Properties properties = new Properties();

	private final Map<Class<?>, Object> attributes = new HashMap<Class<?>, Object>();

	public Kernel(String propertiesFile) throws IOException {
		try (InputStream in = new FileInputStream(propertiesFile)) {
			properties.load(in);
		}
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}

	public ContainerProperties getContainerProperties() {
		return new ContainerProperties();
	}

	public synchronized Object getAttribute(Class<?> key) {
		return attributes.get(key);
	}

	public synchronized void setAttribute(Class<?> key, Object value) {
		attributes.put(key, value);
	}

	public class ContainerProperties {
		public Properties getRawProperties() {
			return properties;
		}
	}
}
