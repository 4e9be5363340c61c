package eu.solvilia.security.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the container's logger factory: log4j loggers named by prefix and class.
 */
public class Log {

	public static Logger getLogger(String prefix, Class<?> clazz) {
		return Logger.getLogger(prefix + "." + clazz.getSimpleName());
	}
}
