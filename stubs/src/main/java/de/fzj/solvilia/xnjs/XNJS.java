package de.fzj.solvilia.xnjs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the execution engine XNJS, configured from a properties file.
 */
public class XNJS {

	private final Configuration config;

	public XNJS(String configFile) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(configFile)) {
			properties.load(in);
		}
		config = new Configuration(properties);
	}

	public Configuration getConfig() {
		return config;
	}

	public void start() throws IOException {
		File filespace = config.getFilespace();
		if (!filespace.isDirectory() && !filespace.mkdirs())
			throw new IOException("Cannot create the XNJS filespace " + filespace);
	}
}
