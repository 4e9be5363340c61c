package de.fzj.solvilia.xnjs.io;

import java.util.Calendar;

/**
 * Stand-in for the execution engine's description of a file.
 */
public interface XnjsFile {

	String getPath();

	long getSize();

	boolean isDirectory();

	Calendar getLastModified();

	String getUNIXPermissions();

	Permissions getPermissions();
}
